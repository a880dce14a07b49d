/*
 * Multi-valued Office 365 group-membership field for layout forms. It keeps a list of FcOption
 * entries, with the group id as value and the display name as label, and moves that list between
 * layout JSON, layout table rows, directory values, CSV cells, bulk-management rows and
 * management-rule JSON. The userModifiedInUI flag is state shared across these paths: a successful
 * CSV fill or a bulk-table load clears it, a "-" marker row sets it again, and mergeADValues does
 * nothing while the user's component has it set. The appendValue flag decides whether rule values
 * replace the current list or extend it. Static helpers filter CSV group ids through a database
 * query limited by the login's OU delegation, and build or export rule JSON.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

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

public class FcO365MemberOf extends FcMultipleSelection {
	
	protected JSONObject groupTypeObj = new JSONObject();
	/**
	 * Starts as true, so a component that was never filled from CSV or a bulk table counts as
	 * edited by the user and blocks merging of directory values; it is written and read back under
	 * the "userModifiedInUI" key.
	 */
	boolean userModifiedInUI = true;
	
	
	@Override
	public void init(FcLayoutField fcLayoutField) {
		// An empty JSON object leaves the flag at its current value.
		init(fcLayoutField,new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField, fcComponentJsonObject);
		
		try {
			// The length check skips the lookup for an empty object; a non-boolean value throws
			// inside the try, is printed, and leaves the flag unchanged.
			if ( fcComponentJsonObject.length() != 0 && fcComponentJsonObject.has("userModifiedInUI") ) {
				userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}

		
	}
	
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// "FcOption" and "appendValue" are required, so a missing key throws before any option
			// is read and the list stays as it was; a missing "userModifiedInUI" keeps the current
			// flag.
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			appendValue = fcComponentJsonObject.getBoolean("appendValue");
			if ( fcComponentJsonObject.has("userModifiedInUI") ) {
				userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
			}
			for(int i=0;i<fcOptionsJsonArr.length();i++){
				JSONObject  fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				// Labels are HTML-decoded on read, and addRow and updateRow decode them again when
				// writing.
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), ADMPEncoder.decodeHTML(fcOptionJsonObj.getString("label")),fcOptionJsonObj.getBoolean("isSelected"));
				// An option whose value and label are both empty is dropped. An option with value
				// "true" and label "appendValue" turns appendValue on but is still kept in the
				// list, so the display and condition methods skip that label.
				if(!fcOption.getValue().equals("") || !fcOption.getLabel().equals("")){
					if(fcOption.getValue().equals("true") && fcOption.getLabel().equals("appendValue")){
						setAppendValue(true);
					}
					this.fcOptionList.add(fcOption);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void init(DataObject dataObject, FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject) {
		
		// The layout field is set up first. JSON then takes priority over table rows, and table
		// rows are read only when a DataObject is given.
		init(fcLayoutField);
		if(fcComponentJsonObject.length()>0){
			this.init(fcComponentJsonObject);
		}
		else if(dataObject != null)
		{
        Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
		try {
			Iterator it = dataObject.getRows(layoutDatatableName,cri);
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				// Stored values and labels go through the resource bundle lookup, and null columns
				// become empty strings; a row with both empty is skipped.
				String value = ((String)r.get("VALUE")!=null)?fcLayoutField.getAdventNetResourceBundle().getString((String)r.get("VALUE")):"";
				String label = ((String)r.get("LABEL")!=null)?fcLayoutField.getAdventNetResourceBundle().getString((String)r.get("LABEL")):"";
				if(value.equals("") && label.equals("")) {
					continue;
				}
				// A null IS_SELECTED throws when unboxed; the exception is caught below and ends
				// the loop, keeping the options already added.
				boolean isSelected = (Boolean)r.get("IS_SELECTED");
				FcOption optionObject = new FcOption(value,  ADMPEncoder.decodeHTML(label), isSelected );
				this.fcOptionList.add(optionObject);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
			
		else
		{
			try {
				// With neither JSON nor a DataObject, only a stack trace is printed and the option
				// list stays as the layout init left it.
				Thread.dumpStack();
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}

	}
	
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject serializeToJSONObject(){
		JSONObject fcMultipleSelectionJsonObject = new JSONObject();
		try {
			// The flag and appendValue are added on top of the parent's JSON, which
			// init(JSONObject) reads back. If the parent call throws, the empty object created
			// first is returned.
			fcMultipleSelectionJsonObject = super.serializeToJSONObject();
			fcMultipleSelectionJsonObject.put("userModifiedInUI", userModifiedInUI );
			fcMultipleSelectionJsonObject.put("appendValue", this.getAppendValue());
		} catch (Exception e) {
			e.printStackTrace();	
		}
		return fcMultipleSelectionJsonObject;
	}
	
	public void applyTemplate(FcLayoutField userDataField)
	{
		Long componentId = userDataField.getComponentId();
		// 82 is the component id of the O365 "Member Of" field
		if(componentId.intValue() == 82)
		{
			// The cast expects the user field's component to be of this class. Its option list
			// replaces the template's list outright, with no merging, and other component ids
			// leave the template unchanged.
			FcO365MemberOf userC = (FcO365MemberOf) userDataField.getIComponent();
			ArrayList<FcOption> userValue =  userC.getFcOptionList();
			logg.log(Level.INFO," User Value updated over the template value for Member Of Selection ");
			this.setFcOptionList(userValue);
		}
		
	}
	
	@Override
	public void mergeADValues(FcLayoutField adDataField, FcLayoutField userDataField, Properties configProps) {
		
		try {
			
			// When the user edited the field in the UI, directory values are not merged at all.
			if( userDataField != null )	{
				FcO365MemberOf userCom = (FcO365MemberOf)userDataField.getIComponent();
				if ( userCom.userModifiedInUI ) {
					return ;
				}
			}
		
			boolean appendToAD = false;
			
			// Appending needs configProps with both overrideTemplateConfig and appendValues true.
			// Both are cast to Boolean, so a missing key throws, is caught, and leaves the list
			// unchanged; without configProps nothing is merged.
			if(configProps != null){
				boolean overrideTemplateConfig = (Boolean) configProps.get("overrideTemplateConfig");
				if(overrideTemplateConfig){
					appendToAD = (Boolean) configProps.get("appendValues");
				}
			}
		
			if(appendToAD){
		
				FcO365MemberOf adCom = (FcO365MemberOf)adDataField.getIComponent();
				ArrayList<FcOption> thisValue =  this.getFcOptionList();
				ArrayList<FcOption> adValue = adCom.getFcOptionList();
				
				// Directory options not already present, as judged by the inherited contains
				// helper, are appended in place after the existing entries; for example this [A,B]
				// and directory [B,C] give [A,B,C].
				for (int i=0;i<adValue.size();i++){
					FcOption adValueObj = adValue.get(i);
					if(!contains(thisValue,adValueObj)){
						thisValue.add(adValueObj);
					}
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		
	}

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification ) {
		setAttributesToAD(fcLayoutField, isModification, null);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification, Properties configProps) {
		// The first attribute carries the whole value. On creation an empty list writes null,
		// while on modification the value list is written even when it is empty.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		if (!isModification && this.hasEmptyValue()){
			fcAttribute.setAttributeValue(null);
		}else{

			// Only option values, which are group ids, are sent, in list order; labels serve
			// display only.
			ArrayList<String> tempList = new ArrayList<String>();
			for(int i=0;i<fcOptionList.size();i++){
				FcOption option = fcOptionList.get(i);
				tempList.add(option.getValue());
			}
			fcAttribute.setAttributeValue(tempList);
				
		}
		
		// In bulk runs, an attribute present among the CSV columns but not among the selected ones
		// is marked not to update. When configProps is given, it must hold both lists.
		if(configProps != null){
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList  csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
			ArrayList  selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");

			if ( csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)) {
				dontUpdateAttributeInAD(fcAttribute);
			}
		}
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		boolean showInUI = false;
		
		if(prop.get("csvLdapNames") != null)
		{
			ArrayList  csvLdapNames = (ArrayList) prop.get("csvLdapNames");
			if ( csvLdapNames.contains(fcAttribute.getAttribLdapName()) && 
					!fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()) {
				showInUI = true;
			}
		}
		
		// Bulk display shows labels (display names) rather than ids, and an empty list writes
		// null.
		if (!this.hasEmptyValue()){
			
			ArrayList<String> tempList = new ArrayList<String>();
			for(int i=0;i<fcOptionList.size();i++){
				FcOption option = fcOptionList.get(i);
				tempList.add(option.getLabel());
			}

			fcAttribute.setAttributeValue(tempList);
		}
		else{
			fcAttribute.setAttributeValue(null);
			
		}
		
	}
	
	/**
	 * Returns those of the given group ids that exist in O365Groups and, when the login's account
	 * for the tenant has ApplyOURestriction set, lie within the OUs delegated to the login for
	 * this domain. Any failure is printed, and the ids collected so far are returned, usually
	 * none.
	 */
	public static ArrayList<String> authorizedGroups(String[] multiValuesArray, Long loginId, String domainName) {
		ArrayList<String> authorizedGroups = new ArrayList<String>();
		
		try {
			
			String o365GroupsTable = "O365Groups";
			// The domain id and tenant id come from cached O365 account properties for domainName.
			java.util.Properties o365AccountProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
			Long o365DomainId = (Long)o365AccountProps.get("WAAD_DOMAIN_ID");
			
			com.adventnet.ds.query.SelectQuery sQuery = new SelectQueryImpl(Table.getTable(o365GroupsTable));
			sQuery.addSelectColumn(Column.getColumn(o365GroupsTable, "GROUP_ID"));
			sQuery.setCriteria(new Criteria(Column.getColumn(o365GroupsTable, "GROUP_ID"),multiValuesArray, QueryConstants.IN));
			
			Hashtable domainOUsMap = HelpdeskUtil.getOUList(loginId);
			ArrayList authOUList = (ArrayList)domainOUsMap.get(domainName);

			Hashtable accVsDetails = HelpdeskUtil.getWAADAccountDetails(loginId);
			String o365TenantId = (String) o365AccountProps.get("O365_TENANT");
			// Delegation settings are keyed by tenant id; having no entry for the tenant, or no
			// ApplyOURestriction key, means no OU restriction.
			Hashtable iamAppAccountDetails = (Hashtable) accVsDetails.get(o365TenantId);
			if(iamAppAccountDetails !=null){
				boolean applyOURestriction = (iamAppAccountDetails.containsKey("ApplyOURestriction")) ? (Boolean)iamAppAccountDetails.get("ApplyOURestriction") : false;
				if(applyOURestriction){
					O365DelegationUtil.addOURestrictionToQuery(authOUList, null, null, false, o365DomainId, sQuery,"group",o365GroupsTable);
				}
			}

			DataObject dataObject = CommonUtil.getPersistence().get(sQuery);

			// Result order follows the database rows, not the input array.
			if(!dataObject.isEmpty()){
				java.util.Iterator<?> itr = dataObject.getRows(o365GroupsTable);
				while(itr.hasNext()){
					Row row = (Row)itr.next();
					String groupId = (String)row.get("GROUP_ID");
					authorizedGroups.add(groupId);
				}
			}

		} catch(Exception e){
			e.printStackTrace();
		}
		
		return authorizedGroups;
	}
	
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders,Properties prop) throws Exception {
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		try {
			for(int i=0;i<headerVector.size();i++)
			{
				String headerLdapName = headerVector.get(i).toString();
				if(ldapName.equalsIgnoreCase(headerLdapName)){
					String value = valueVector.get(i).toString();
					
					String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);
					Long loginId = ((Long)prop.get("loginId")).longValue();
					String domainName = (String)prop.get("domainName");
					
					ArrayList<String> authorizedGroups = authorizedGroups(multiValuesArray, loginId, domainName);
					
					if (!authorizedGroups.isEmpty()) {
						ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
						for (String dnString:authorizedGroups) {
							FcOption fcOption = new FcOption(dnString,dnString,false);
							fcOptionList.add(fcOption);
						}
					
						this.setFcOptionList(fcOptionList);
					
						filledheaders.add(headerLdapName);
						isFilled = true;
						userModifiedInUI = false;
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();	
		}
		return isFilled;
	}
	
	/**
	 * Custom fields write nothing. For user or directory data, rows with the same object index id
	 * and type are deleted first, so rewriting replaces earlier rows instead of adding to them.
	 */
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);

		if(!fcLayoutField.getIsCustomField()) {
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && (objectIndexType == FcExecuteActionConstants.userDataId || objectIndexType == FcExecuteActionConstants.adDataId))
			{
				Criteria cri= new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId, QueryConstants.EQUAL);
				cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, QueryConstants.EQUAL));
				dataObj.deleteRows(bulkLayoutTableName, cri);
			}
			if(!this.hasEmptyValue()) {
				if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
					// Each option becomes one row holding its value. An empty list still writes
					// one row with "", which fillFromBulkLayoutTable reports as a value present
					// with no options.
					for (FcOption fcOption:this.getFcOptionList()) {
						Row row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID", objectIndexId);
						row.set("OBJECT_INDEX_TYPE", objectIndexType);
						row.set(fcAttr.getAttribColumnName(), fcOption.getValue());
						dataObj.addRow(row);
					}
				}
			} else if(this.hasEmptyValue() && bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
				Row row = new Row(bulkLayoutTableName);
				row.set("OBJECT_INDEX_ID", objectIndexId);
				row.set("OBJECT_INDEX_TYPE", objectIndexType);
				row.set(fcAttr.getAttribColumnName(), "");
				dataObj.addRow(row);
			}
			
			// "-" marks that the value was modified by the user in the UI
			if ( isModification && objectIndexType == FcExecuteActionConstants.userDataId && userModifiedInUI && 
					bulkLayoutTableName != null && !bulkLayoutTableName.equals("") )
			{
				// The marker row sits beside the value rows only for modify templates on user
				// data; fillFromBulkLayoutTable turns it back into userModifiedInUI = true and
				// never makes it an option.
				Row row = new Row(bulkLayoutTableName);
				row.set("OBJECT_INDEX_ID", objectIndexId);
				row.set("OBJECT_INDEX_TYPE", objectIndexType);
				row.set(fcAttr.getAttribColumnName(), "-");
				dataObj.addRow(row);
			}
			
			

			
		}
	}

	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		 
		boolean hasValue = false;

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();

		Long loginId = (Long)prop.get("loginId");
		String domainName = (String)prop.get("domainName");
		// The flag is reset before reading, so it ends true only when a "-" row is present.
		userModifiedInUI = false;
		
		// Without the table in dataObj, the list is left untouched and false is returned. Rows are
		// read with no object-index filter, so options come from every row of that table that
		// dataObj holds.
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
			Iterator it = dataObj.getRows(bulkLayoutTableName);

			ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
			ArrayList<String> authorizedGroups = new ArrayList<String>();
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				if (r != null) {
					String objectId = (String) r.get(fcAttr.getAttribColumnName());
					// Any row counts as a value, including "" and "-"; for example, rows "-" and
					// "g1" give hasValue true, the flag true and a single option g1.
					hasValue = true;

					if ( objectId.equals("-")) {
						userModifiedInUI = true;
						continue;
					}

					if ( !objectId.equals("") ) {
						String dispName = getDisplayNameFromObjectId(objectId, prop);
						FcOption fcOption = new FcOption(objectId, dispName);

						fcOptionList.add(fcOption);
					}
				}
			}

			// The list is replaced even when no option was read.
			this.setFcOptionList(fcOptionList);
			
			if ( fcOptionList.size() > 0 ) {
				hasValue = true;
			}
		}

		return hasValue;
	}
	
	/**
	 * Looks up the display name in a cache map kept in prop's "dpValues" under
	 * "O365GroupDisplayNames". On a miss or an empty name, it asks
	 * O365MgmtHandler.getDisplayNameForAudit and stores the result back, creating the map on first
	 * use, so later rows that carry the same prop reuse it. prop must contain "dpValues".
	 */
	private String getDisplayNameFromObjectId (String objectId, Properties prop)
	{
		String displayName = null;
		
		Hashtable dpValues = (Hashtable) prop.get("dpValues");
		Hashtable O365GroupDisplayNames = null;
		
		if ( dpValues.get("O365GroupDisplayNames") != null ) {
			O365GroupDisplayNames = (Hashtable) dpValues.get("O365GroupDisplayNames");
			displayName = (String) O365GroupDisplayNames.get(objectId);
		}
		
		if ( displayName == null || displayName.equals("")) {
			displayName = O365MgmtHandler.getDisplayNameForAudit(objectId);

			if ( O365GroupDisplayNames == null ) {
				O365GroupDisplayNames = new Hashtable();
			}
			
			O365GroupDisplayNames.put(objectId, displayName);
			dpValues.put("O365GroupDisplayNames", O365GroupDisplayNames);
		}
		
		return displayName;
	}
	
	@Override
	public boolean hasEmptyValue() {
		// An appendValue marker option counts as a value here.
		if(fcOptionList.size() == 0){
			return true;
		}else{
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			FcAttributes fcAttribute = fcAttributesList.get(0);
			String ldapName = fcAttribute.getAttribLdapName();
			// Directory values for the attribute arrive as strings; when the attribute has no
			// entry, nothing changes.
			ArrayList valueList = (ArrayList) valuesList.get(ldapName);
			ArrayList<String> existingList = new ArrayList<String>();
			if(valueList != null)
			{
				ArrayList<FcOption> adList = new ArrayList<FcOption>();
				for(int i=0;i<valueList.size();i++)
				{
					String groupDetails = (String)valueList.get(i);	
					// The split stops at the first colon, so "g1:Sales:EU" gives value "g1" and
					// label "Sales:EU".
					String [] val = groupDetails.split(":",2);
					FcOption fcOption = new FcOption(val[0],val[1]);
					adList.add(fcOption);
					existingList.add(val[0]);
				}

				
				// A clone of the field holding only the directory options is stored in
				// adDataContainer under the field id.
				FcLayoutField adField = fcLayoutField.clone();
				((FcO365MemberOf)adField.getIComponent()).setFcOptionList(adList);
				adDataContainer.put(adField.getFieldId(),adField); // add to AD Data Container
				
	
				// With showADValue, this list becomes the directory options followed by template
				// options whose value is not a directory id, matched case-sensitively. For
				// example, directory [g1,g2] and template [g2,g3] give [g1,g2,g3], with g2 keeping
				// the directory label. Options are copied, so the result shares no FcOption
				// objects with either source.
				if(showADValue){

					ArrayList<FcOption> AdAndTemplateValuesList = new ArrayList<FcOption>();
					for ( FcOption fcOption : adList ) {
						FcOption newOption = new FcOption(fcOption.getValue(), fcOption.getLabel(), fcOption.getIsSelected());
						AdAndTemplateValuesList.add(newOption); 
					}
					

					for ( FcOption tmpOption : this.fcOptionList ) {
						if ( !existingList.contains(tmpOption.getValue()) )  {
							AdAndTemplateValuesList.add( new FcOption(tmpOption.getValue(),tmpOption.getLabel(), tmpOption.getIsSelected()));
						} 
					}
					
					this.setFcOptionList(AdAndTemplateValuesList);
				}
				
			}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj){
		try {
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				ArrayList<FcOption> fcOptionListOld = this.fcOptionList;
				this.fcOptionList = new ArrayList<FcOption>();
				this.appendValue = false;
				if(admpInput.getIsMultiple()){
					this.fcOptionList  = admpInput.getMultipleInput();
				}
				ArrayList<FcOption> newOptionList = new ArrayList<FcOption>();
				for(FcOption temp : fcOptionList){
					if(temp.getLabel().equalsIgnoreCase("appendValue")){
						if(temp.getValue().equalsIgnoreCase("true")){
							this.setAppendValue(true);
						}
						continue;
					}
					newOptionList.add(temp);
					if(!fcOptionListOld.contains(temp)){
						Boolean isExists = false;
						for(FcOption oldOption : fcOptionListOld){
							if(oldOption.getValue().equalsIgnoreCase(temp.getValue())){
								isExists = true;
								break;
							}
						}
						if(!isExists){
							fcOptionListOld.add(temp);
						}
					}
				}
				if(this.appendValue){
					this.fcOptionList = fcOptionListOld;
				} else {
					this.fcOptionList = newOptionList;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		// Wraps the current options in one multiple-valued AdmpInput; the new list holds the same
		// FcOption objects.
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try {
			AdmpInput admpInput = new AdmpInput();
			ArrayList<FcOption> multipleInputList = new ArrayList<FcOption>();
			admpInput.setIsMultiple(true);
			for(FcOption option : fcOptionList){
				multipleInputList.add(option);
			}
			admpInput.setMultipleInput(multipleInputList);
			admpInputList.add(admpInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return admpInputList;
	}
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		try {
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				ArrayList<FcOption> dbList = admpInput.getMultipleInput();
				// IS uses the inherited isEquals on the rule list and the current list.
				if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
					if(isEquals(dbList, fcOptionList)){
						return true;
					}
				}else if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS){
					// CONTAINS holds when every rule option except the marker has its value among
					// the current values, ignoring case. For example, rule [g1] matches current
					// [G1,g2] but rule [g1,g3] does not, and an empty rule list matches.
					for(int i=0;i<dbList.size();i++)
					{
						boolean isAvailable = false;
						FcOption dbValueObj = dbList.get(i);
						if(dbValueObj.getLabel().equalsIgnoreCase("appendValue")){
							continue;
						}
						String dbValue = dbValueObj.getValue();
						for(int j=0;j<fcOptionList.size();j++){
							FcOption option = fcOptionList.get(j);
							if(option.getValue().equalsIgnoreCase(dbValue)){
								isAvailable = true;
								break;
							}
						}
						if(!isAvailable){
							return false;
						}
					}
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Other criteria, a missing "fieldValues" key, or any exception give false.
		return false;
	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
		// Labels are HTML-escaped and joined with ", ", and marker options are skipped; an empty
		// list falls back to the default text.
		if(fcOptionList.size() == 0){
			return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
		}
		String commaSeparatedValue = "";
		for(int i=0;i<fcOptionList.size();i++){
			FcOption fcOption = fcOptionList.get(i);
			if(!fcOption.getLabel().equalsIgnoreCase("appendValue")){
				if(i != 0){
					commaSeparatedValue += ", ";//No I18N
				}
				commaSeparatedValue += EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
			}
		}
		return commaSeparatedValue;
	}
	
	public String getRuleFieldListDisplayValueWithAppend(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
		if(fcOptionList.size() == 0){
			return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
		}
		String commaSeparatedValue = "";
		int count = 0;
		for(int i=0;i<fcOptionList.size();i++){
			FcOption fcOption = fcOptionList.get(i);
			if(!fcOption.getLabel().equalsIgnoreCase("appendValue")){
				// The separator depends on whether text has already been added, not on the index,
				// so a marker at the front adds no leading comma.
				if(!commaSeparatedValue.equalsIgnoreCase("")){
					commaSeparatedValue += ", ";//No I18N
				}
				commaSeparatedValue += EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
				count++;
			}
		}
		// A localized "append values" line is appended, showing the current appendValue flag.
		commaSeparatedValue = commaSeparatedValue +  "<br><strong>"+ rb.getString("admp.mgmt.user_mgmt.csv_mod_users.append_values")+" : </strong>" + this.appendValue;
		return commaSeparatedValue;
	}

	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
		// Uses the localized no-group text, and adds the extra help text only when canAddHelpTxt
		// is set.
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_group_added");//No I18N
		if(canAddHelpTxt){//No I18N
			returnValue += "   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_o365");//No I18N
		}
		return returnValue;
	}
	
	public void addRow(Row fcFieldRow,DataObject dataObj) throws DataAccessException {

		try {
			
			// Writes one layout table row per option under the given field row's LAYOUT_FIELD_ID.
			// A failure partway leaves the rows already added in dataObj.
			for(int i=0;i<this.fcOptionList.size();i++)
			{
			Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
			FcOption option = fcOptionList.get(i);

			r.set("VALUE",option.getValue());
			r.set("LABEL",ADMPEncoder.decodeHTML(option.getLabel()));
			r.set("IS_SELECTED",option.getIsSelected());
			
			dataObj.addRow(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {


		// Finds the field row by FIELD_ID, deletes all of its option rows and re-adds the current
		// options, so the table mirrors the list. A missing field row records a
		// FIELD_UNAVAILABILITY entry in errorHandler under the field id. The method returns false
		// in every case.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"),fcLayoutField.getFieldId(), QueryConstants.EQUAL);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if (fieldsRow != null ) {
				Long fieldId = (Long)fieldsRow.get("LAYOUT_FIELD_ID");
				cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fieldId, QueryConstants.EQUAL);				
				Iterator it = dataObj.getRows(layoutDatatableName, cri);
				while(it.hasNext())	{
					Row r = (Row) it.next();
					dataObj.deleteRow(r);
				}

				for(int i=0;i<this.fcOptionList.size();i++)	{

					FcOption option = fcOptionList.get(i);
					Row r = new Row(layoutDatatableName);
					r.set("LAYOUT_FIELD_ID", fieldId);
					r.set("VALUE",option.getValue());
					r.set("LABEL",ADMPEncoder.decodeHTML(option.getLabel()));
					r.set("IS_SELECTED",option.getIsSelected());
					dataObj.addRow(r);
				}
			}else{
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	public void removeValues(IComponent removeFieldComponent) {
		try {
			// Removes in place each option of the other component found by the inherited
			// containsAndGetIndex. The index is fetched again for every option, so earlier
			// removals cannot shift later ones. The argument must be of this class, or the cast
			// fails and the exception is printed.
			ArrayList<FcOption> thisValue =  this.getFcOptionList();
			ArrayList<FcOption> remValue = ((FcO365MemberOf)removeFieldComponent).getFcOptionList();
			for(FcOption remValueObj : remValue){
				int removeIndex = this.containsAndGetIndex(thisValue,remValueObj);
				if(removeIndex != -1){
					thisValue.remove(removeIndex);
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception {
		
		JSONObject fieldValuesObj = new JSONObject();
		// Maps lower-cased group names to object ids; supportedProps must hold "valueProps" with
		// "o365GroupvsIds", plus "appendValue".
		Hashtable groupsVsObjectIds = (Hashtable) ((Hashtable)supportedProps.get("valueProps")).get("o365GroupvsIds");
		int lineNo = (Integer) supportedProps.get("lineNo");
		AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
		String appendValue = (String) supportedProps.get("appendValue");
		
		ArrayList<String> aL = FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
		
		JSONArray multipleInput = new JSONArray();
		JSONObject multipleInputobj = new JSONObject();
		for (String value:aL) {
			multipleInputobj = new JSONObject();
			// Each CSV entry keeps its original text as value and takes, as label, the object id
			// found by its trimmed, lower-cased text.
			String objectId = (String)groupsVsObjectIds.get(value.trim().toLowerCase());
			multipleInputobj.put("value", value);
			multipleInputobj.put("label", objectId);
			multipleInputobj.put("isSelected", "true");
			multipleInput.put(multipleInputobj);
		}
		// A trailing marker option labelled "appendValue" carries the append setting, which
		// fillMgmtRuleValue and getValueForExport recognise by that label. Flags here are the
		// strings "true" and "false".
		multipleInputobj = new JSONObject();
		multipleInputobj.put("value", appendValue);
		multipleInputobj.put("label", "appendValue");
		multipleInputobj.put("isSelected", "false");
		multipleInput.put(multipleInputobj);
		
		fieldValuesObj.put("value", "");
		fieldValuesObj.put("name", "");
		fieldValuesObj.put("isMultiple", "true");
		fieldValuesObj.put("multipleInput", multipleInput);
		
		return fieldValuesObj;
	}
	
	
	public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps)
	{
		Properties fieldProp = new Properties();
		
		// Reverses fillRuleValuesFormCSV: values of the options other than the marker are joined
		// with ";" and the trailing separator is removed. appendValue comes from the marker and
		// defaults to "false" when it is absent or empty. For example, [Sales, HR, marker "true"]
		// gives value "Sales;HR" and appendValue "true".
		JSONObject fieldValueJson = (JSONObject)fieldValues.get(0);
		JSONArray multipleInput = (JSONArray)fieldValueJson.get("multipleInput"); //No I18N
		String val = "";
		String appendValue = "false"; //No I18N
		for (Object multiInp:multipleInput) {
			JSONObject multipleInputJson =  (JSONObject)multiInp;
			if(((String)multipleInputJson.get("label")).equals("appendValue")) {
				appendValue = (String)multipleInputJson.get("value");
				
			} else {
				val += ((String)multipleInputJson.get("value")) +";";
			}
		}
		if(!val.trim().equalsIgnoreCase("")) {
			val = val.substring(0,val.length()-1);
		}
		if(appendValue.equals("")) {
			appendValue = "false";
		}
		fieldProp.put("appendValue", appendValue);
		// The single-argument URLDecoder.decode uses the platform default charset, and the regex
		// then collapses each pair of backslashes into one.
		fieldProp.put("value", URLDecoder.decode(val).replaceAll("\\\\\\\\","\\\\")); //No I18N
		
		return fieldProp;
	}

}
