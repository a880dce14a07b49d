/*
 * Keeps a multi-valued list of directory DNs for one layout field, where each FcOption has a DN as
 * its value and a name taken from that DN as its label. The class moves that list between several
 * forms: bulk-management table rows, CSV columns, AD attribute values, management-rule JSON and
 * the attribute value on the field's first FcAttributes. fcOptionList is the shared state that
 * nearly every method reads, prunes in place or replaces. The userModifiedInUI flag ties the bulk
 * path together: CSV and table loading clear it, a "-" row read back sets it, and writing rows
 * adds that "-" row only while it is set. Authorization pruning picks an OU-based or a
 * domain-based path from a system parameter, and it can reuse its lookups through a cache
 * Hashtable that the caller supplies.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcGroupMember extends FcMultipleSelection 
{
	/**
	 * Starts true. It becomes false once values come from CSV or from bulk table rows that have no
	 * "-" marker, and addRowForBulkMgmt reads it to decide whether to write that marker.
	 */
	boolean userModifiedInUI = true ;
	/**
	 * Passes an empty component JSON so the two-argument overload handles both ways of starting
	 * up.
	 */
	public void init(FcLayoutField fcLayoutField) 
	{
		init(fcLayoutField, new JSONObject());
	}
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) 
	{
		super.init(fcLayoutField, fcComponentJsonObject);
	}
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) 
	{
		super.init(dataObject, fcLayoutField, fcComponentJsonObject);
	}
	
	/**
	 * Only a user field whose component id is 66 replaces this template's selection, and other ids
	 * keep the template values. That field's component is cast to FcGroupMember, so a field with
	 * id 66 must hold one or the cast throws ClassCastException.
	 */
	@Override
	public void applyTemplate(FcLayoutField userDataField)
	{
		Long componentId = userDataField.getComponentId();
		if (componentId.intValue() == 66)
		{
			FcGroupMember userC = (FcGroupMember) userDataField.getIComponent();
			ArrayList<FcOption> userValue = userC.getFcOptionList();
			logg.log(Level.INFO," User Value updated over the template value for Member Of Selection "); 
			this. setFcOptionList(userValue);
			
		}
	}
	
	/**
	 * Writes the selection as rows of the bulk layout table named on the first FcAttributes, one
	 * row per option, with the DN in that attribute's column. Custom fields and fields with no
	 * table name write nothing. Example: options A and B on a user-data modification with
	 * userModifiedInUI set produce the rows A, B and "-".
	 */
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
		if(!fcLayoutField.getIsCustomField()) {
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
				// For user-data and AD-data index types, the rows already stored for this object
				// index id and type are deleted first, so the new rows replace the old ones. Other
				// types only append.
				if(objectIndexType == FcExecuteActionConstants.userDataId || objectIndexType == FcExecuteActionConstants.adDataId) {
					Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
					cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, 0));
					dataObj.deleteRows(bulkLayoutTableName, cri);
				}
				for (FcOption fcOption : getFcOptionList()) {
					Row row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					row.set(fcAttr.getAttribColumnName(), fcOption.getValue());
					dataObj.addRow(row);
				}
			}
			//In case of modification request, a "-" row marks that the value was set in the UI and not filled from CSV.
			if(isModification && objectIndexType == FcExecuteActionConstants.userDataId && userModifiedInUI ) {
				// The marker is added even when the option list is empty, so an empty selection
				// made in the UI still leaves a row that fillFromBulkLayoutTable can detect.
				if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
					Row row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					row.set(fcAttr.getAttribColumnName(), "-");
					dataObj.addRow(row);
				}
			}
		}
	}
	
	/**
	 * Fills the selection from the CSV column whose header matches the attribute's LDAP name,
	 * ignoring case; "memberOf" matches "MemberOf", for example. Returns true if any header
	 * matched. If two headers match, the later column's values win and the header is added to
	 * filledheaders twice.
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector,Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
                String ldapName = fcAttribute.getAttribLdapName();
		for(int i =0; i < headerVector.size(); i++)
		{
			String headerLdapName = headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName))
			{
				String value = valueVector.get(i).toString();
				 String multiValuesArray[];
				 // The cell is split into several values by FcLayoutUtil, and each part is trimmed
				 // before it is escaped.
				 multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);
				  ArrayList list = new ArrayList();
				 for (String string : multiValuesArray) {
					string = string.trim();
					
					list.add(string);
				}
				 // Escaping is keyed by the attribute's column name, and the escaped strings
				 // become both the stored DN values and the source of the display names.
				 ArrayList<String> escapedList = FcLayoutUtil.getEscapedList(list, fcAttribute.getAttribColumnName());
				 
				 ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
				 for(String dnString : escapedList) {
					 String displayName = StrUtil.getNameFromDN(dnString);
					 FcOption fcOption = new FcOption(dnString, displayName);
					 fcOptionList.add(fcOption);
				 }
				 setFcOptionList(fcOptionList);
				filledheaders.add(headerLdapName);
				isFilled = true;
				// Values that come from CSV are not marked as set in the UI, so addRowForBulkMgmt
				// writes no "-" marker for them.
				userModifiedInUI = false ;
			} 
			
		}
		return isFilled;
	}
	
	/**
	 * Reverses addRowForBulkMgmt by rebuilding fcOptionList from the stored rows and dropping
	 * repeated DNs. Example: rows A, A and "-" give the list [A], return true and set
	 * userModifiedInUI. Rows holding only "-" give an empty list that still counts as a value.
	 */
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException
	{
		boolean hasValue = false ;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		// The flag is cleared before reading, so only a "-" row found in this call can set it
		// again.
		userModifiedInUI = false ;
		ArrayList<String> dns = new ArrayList<String>();
		// With no table name, the method returns false and leaves the current option list as it
		// is.
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
			
			if(!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
				Iterator it = dataObj.getRows(bulkLayoutTableName);
				ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
				while(it.hasNext()) {
					Row r = (Row) it.next();
					if(r != null) 
					{ 
							String dnStr = (String) r.get(fcAttr.getAttribColumnName());
						// The "-" marker is not a member and is never turned into an option. It
						// only records that the value was set in the UI.
						if(dnStr.equals("-"))
						{
							hasValue = true ;
							userModifiedInUI = true;
							continue ;
						}
						// The dns list keeps only the first row for each DN; the comparison is
						// exact and case-sensitive.
						if ( dns.contains(dnStr))
						{
							continue ;
						}
						
						dns.add(dnStr);
						String displayName = StrUtil.getNameFromDN(dnStr);
						FcOption fcOption = new FcOption(dnStr, displayName);
						fcOptionList.add(fcOption);
					}
				}
				setFcOptionList(fcOptionList);
				if ( fcOptionList.size() > 0 )
				{
					hasValue = true ;
				}
				
			}
			else
			{
				setFcOptionList(new ArrayList<FcOption>());
			}
		}
		return hasValue;
	}
	
	
	/**
	 * Puts the selected DN strings on the first attribute as a list for bulk display.
	 */
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)
	{
		 ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		 FcAttributes fcAttribute = fcAttributesList.get(0);
		 boolean showInUI = false;
		 if(prop.get("csvLdapNames") != null) 
		 {
			 ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
			 if(csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly())
				 showInUI = true;
		 }
		
		// An empty selection sets the attribute value to null rather than to an empty list.
		if(!hasEmptyValue())
		{
			ArrayList<String>  tempList = new ArrayList<String>() ;
			for(int i=0; i< fcOptionList.size(); i++)
			{
				FcOption option = fcOptionList.get(i);
				tempList.add(option.getValue());
			}
			fcAttribute.setAttributeValue(tempList);
		}
		else
			fcAttribute.setAttributeValue(null);
		
	} 
	 
	/**
	 * Sets the attribute in a shape that depends on the count. A single option is set as a plain
	 * String, and several are set as a list together with a value count. Example: [A] sets "A",
	 * while [A, B] sets the list and a count of 2. An empty selection leaves the attribute
	 * untouched.
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification)
	{
		 ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		 FcAttributes fcAttribute = fcAttributesList.get(0);
		 if(fcOptionList.size() == 1){
			 FcOption option = fcOptionList.get(0);
			 fcAttribute.setAttributeValue(option.getValue());
		 }
		 else if (fcOptionList.size() > 0)
		 {
			 ArrayList members = new ArrayList();
			 for(int i=0; i<fcOptionList.size(); i++)
				{
					FcOption option = fcOptionList.get(i);
					members.add(option.getValue());
				}
			 fcAttribute.setAttributeValue(members);
			 fcAttribute.setAttributeValueCount((long)fcOptionList.size());
		 }
	}
	
	/**
	 * Reads fcOptionList directly, so that field must not be null when this is called.
	 */
	public boolean hasEmptyValue(){
		if(fcOptionList.size() == 0){
			return true;
		}
		return false;
	} 
	
	/**
	 * Turns the AD values stored under the attribute's LDAP name into options and saves them in
	 * adDataContainer on a clone of the field. A null value list means nothing happens. loginId
	 * defaults to 1, and the workflow and copy flags default to false when prop does not hold
	 * them.
	 */
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		 ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		 FcAttributes fcAttribute = fcAttributesList.get(0);
		 String ldapName = fcAttribute.getAttribLdapName();
		ArrayList valueList = (ArrayList) valuesList.get(ldapName);
		 
		 Long loginId = prop.containsKey("loginId") ? (Long)prop.get("loginId") : 1L;
		 boolean isWFMode = prop.containsKey("isWorkflowMode") ? (Boolean)prop.get("isWorkflowMode") : false;
		 boolean isCopiedObject = prop.containsKey("isCopyExecuteFlow") ? (Boolean)prop.get("isCopyExecuteFlow") : false;
		 if(valueList != null){
			ArrayList<FcOption> adList = new ArrayList<FcOption>();
			for(int i=0; i< valueList.size(); i++)
			{
				String str = (String) valueList.get(i);
				FcOption fcOption = new FcOption(str, StrUtil.getNameFromDN(str));
				adList.add(fcOption);
			}
			// The AD options go on a clone of the field, which is stored under its field id. This
			// instance's own list changes only in the showADValue merge below.
			FcLayoutField adField = fcLayoutField.clone();
			((FcGroupMember)adField.getIComponent()).setFcOptionList(adList);
			if(isCopiedObject)
				((FcGroupMember)adField.getIComponent()).removeCopyUnAuthorizedValues(loginId, isWFMode, (ArrayList) valueList.clone());
			adDataContainer.put(adField.getFieldId(), adField);
			// Merges the lists with AD values first, then adds current values that are not already
			// present. Example: AD [A, B] and current [B, C] give [A, B, C].
			if(showADValue){
				ArrayList<FcOption> tmpList = (ArrayList) adList.clone();
				ArrayList<String> tmpListValues = new ArrayList<String>();
				for(FcOption tmpOption: tmpList)
					tmpListValues.add(tmpOption.getValue());
				for(FcOption tmpOption: fcOptionList){
					if(!tmpListValues.contains(tmpOption.getValue())){
						tmpList.add(new FcOption(tmpOption.getValue(), tmpOption.getLabel()));
						tmpListValues.add(tmpOption.getValue());
					}
				}
				setFcOptionList(tmpList);
			}
		 }
	}
	
	/**
	 * Only the first entry of fieldValues is read. The list is reset to empty first and stays
	 * empty unless that AdmpInput is marked multiple. A parse failure is printed and can leave the
	 * list empty.
	 */
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if ( valueObj.has("fieldValues") ) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				
				fcOptionList = new ArrayList<FcOption>();
				if (admpInput.getIsMultiple()) {
					fcOptionList = admpInput.getMultipleInput();
				} 
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps the current options in a single AdmpInput marked multiple. The new list holds the same
	 * FcOption objects, not copies.
	 */
	public ArrayList<AdmpInput> getAdmpInputList() {
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try {
			AdmpInput admpInput = new AdmpInput ();
			ArrayList<FcOption> multipleInputList = new ArrayList<FcOption>();
			admpInput.setIsMultiple(true);
			for (FcOption option : fcOptionList) {
				multipleInputList.add(option);
			}
			admpInput.setMultipleInput(multipleInputList);
			
			admpInputList.add(admpInput);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return admpInputList;
	}
	/**
	 * With the IS criterion, the stored and current values must match as multisets. With CONTAINS,
	 * every stored value must appear among the current values. Example: stored [A] and current [A,
	 * B] pass CONTAINS but fail IS. Any other criterion, a missing fieldValues key or an exception
	 * returns false.
	 */
	public boolean isConditionSatisfied( JSONObject valueObj, int matchCriteriaId) {
		
		try {
			if ( valueObj.has("fieldValues") ) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				ArrayList<FcOption> dbList = admpInput.getMultipleInput();
				if ( matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS ) {
					//check for equal lists
					if ( isEquals(dbList, fcOptionList) ) {
						return true;
					}
					return false;
				}
				else if ( matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS ) {
					//check whether all dbLisit elements are present in fcOptionLIst.
					for ( int i =0; i< dbList.size(); i++ ) {
						boolean isAvailable = false;
						FcOption dbValueObj = dbList.get(i);
						String dbValue = dbValueObj.getValue();
						for ( int j=0; j< fcOptionList.size(); j++) {
							FcOption option = fcOptionList.get(j);
							if ( option.getValue().equals(dbValue) ) {
								isAvailable = true;
								break;
							}
						}
						if ( ! isAvailable ) {
							return false;
						}
					}
					return true;
				}
				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Joins the HTML-escaped labels with ", ", so labels A and B give "A, B". An empty selection
	 * falls back to the default text.
	 */
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		if ( fcOptionList.size() == 0 ) {
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}
		String commaSeparatedValue = "";
		for ( int i = 0; i < fcOptionList.size(); i++ ) {
			if ( i != 0 ) {
				commaSeparatedValue = commaSeparatedValue + ", ";
			}
			FcOption fcOption = fcOptionList.get(i);
			commaSeparatedValue = commaSeparatedValue + EscapeUtil.escSplCharsAsHTML(fcOption.getLabel()) ;
		}
		return commaSeparatedValue;
	}
	
	/**
	 * The help text is appended after three spaces only when canAddHelpTxt is true.
	 */
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		String returnValue =   rb.getString("admp.mgmt.fc_layout.component_text.no_group_added");
		if (canAddHelpTxt) {
			returnValue = returnValue + "   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		
		return returnValue;
	}
	
	/**
	 * Passing a null cache means the delegation lookups are rebuilt on every call.
	 */
	public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails)
	{
		this.setAuthorizationDetails(fcLayoutField,authorizationDetails,null);
	}
	
	/**
	 * The OU_BASED_DELEGATION system parameter picks the pruning path. On the other path, a field
	 * whose default value is "skipOUandGrpRestriction" skips pruning. Any exception empties the
	 * selection, so a failed check leaves nothing selected.
	 */
	public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails, Hashtable cachedDetails)
	{
	      try
	      {
		      ADMPAuthObject  authObject = (ADMPAuthObject) authorizationDetails.get("authObject");
		      Long loginId = authObject.getLoginId();
		      boolean isOuBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
		      if ( isOuBasedDelegation) {
		    	  removeUnAuthorizedValues(fcLayoutField, authorizationDetails, cachedDetails);
		      }
		      else {
		    	  if(!fcLayoutField.getDefaultValue().equals("skipOUandGrpRestriction"))
		    		  removeUnAuthorizedValues(loginId, cachedDetails);
		      }
	       }catch(Exception e){
	    	   e.printStackTrace();
	    	   setFcOptionList(new ArrayList<FcOption>());
	       }
	}
	
	/**
	 * OU-based pruning. The delegated OU map and the include and exclude group lists come from the
	 * cache or are built by setOUAndExcludeMap. When a cache is given but lacks "ouAndExcludeMap",
	 * the lists built here are stored into it for later calls.
	 */
	private void removeUnAuthorizedValues(FcLayoutField fcLayoutField, JSONObject authorizationDetails, Hashtable cachedDetails) {
		try {
		 ADMPAuthObject authObject = (ADMPAuthObject) authorizationDetails.get("authObject");
		 Long loginId = authObject.getLoginId();
		
		 boolean isAuthorized = true;
		
		 ArrayList excludeGroupOUList = new ArrayList();
		 ArrayList includeGroupOUList =  new ArrayList();
		 HashMap ouMap = new HashMap();
		 
		 Long roleActionId = fcLayoutField.getActionId();
		 
		 if(cachedDetails == null){
			 setOUAndExcludeMap(loginId, fcLayoutField, authObject, ouMap, excludeGroupOUList, includeGroupOUList);
		 }
		
		 else{
			 if(cachedDetails.get("ouAndExcludeMap") != null){
				 ouMap = (HashMap) cachedDetails.get("ouAndExcludeMap");
				 excludeGroupOUList = (ArrayList) cachedDetails.get("excludeGroupOUList");
				 includeGroupOUList =  (ArrayList) cachedDetails.get("includeGroupOUList");
			 }
			 else
			 {
				 setOUAndExcludeMap(loginId, fcLayoutField, authObject, ouMap, excludeGroupOUList, includeGroupOUList);
				 cachedDetails.put("ouAndExcludeMap", ouMap);
				 cachedDetails.put("excludeGroupOUList", excludeGroupOUList);
				 cachedDetails.put("includeGroupOUList", includeGroupOUList);
			 }
		 }
		
		 if ( fcOptionList != null ) {
			 FcOption fcOption = null;
			 String memberDN = null;

			 // The SID identifier map is built once for all options. It is looked up by the
			 // lower-cased DN, and a DN with no entry takes the non-group branch.
			 Hashtable<String, Integer> sidIdentifierMap = getSIDIdentifierMap(fcOptionList);

			 for (int count = 0; count < fcOptionList.size(); count++) {
				 fcOption = fcOptionList.get(count);
				 memberDN = fcOption.getValue();

				 Integer sidIdentifier = sidIdentifierMap.get(memberDN.toLowerCase());

				 // The group branch only changes isAuthorized when the field has a non-zero action
				 // id. Otherwise the group is kept.
				 isAuthorized = true;
				 if (sidIdentifier != null && sidIdentifier == 2) //Group
				 {
					 if (roleActionId != null && roleActionId != 0){ 

						 if (!HelpdeskUtil.isExcludedGroup(memberDN, excludeGroupOUList))
						 {

							 if (!HelpdeskUtil.isAuthorizedObject(memberDN, ouMap) && !(!includeGroupOUList.isEmpty() && HelpdeskUtil.isAuthorizedGroup(memberDN, includeGroupOUList)))
								 isAuthorized = false;
							 else
								 isAuthorized = true;
						 }
						 else
							 isAuthorized = false;
					 }
				 }
				 else {
					 // Options that are not groups stay only if HelpdeskUtil authorizes them
					 // against ouMap.
					 isAuthorized = HelpdeskUtil.isAuthorizedObject(memberDN, ouMap);
				 }

				 // After removing at an index, the counter steps back so the element that shifted
				 // into this slot is checked next.
				 if ( ! isAuthorized ){
					 fcOptionList.remove(count);
					 count--;
				 }
			 }
		 }
		}catch(Exception e){
			e.printStackTrace();
			setFcOptionList(new ArrayList<FcOption>());
		}
	}
	
	/**
	 * Domain-based pruning. Each option is checked against the lists for the domain taken from its
	 * DN. The cache keys used are "domVsOuList", "domVsIncludeGrpOUList" and "excludeGroupOUList".
	 */
	public void removeUnAuthorizedValues(Long loginId,Hashtable cachedDetails)
	{
		ArrayList<FcOption> fcOptionList = getFcOptionList();
		HDTDomainHandler.getDomainNamesList(loginId);
		FcOption fcOption = null;
		String memberDN = null,memberDomainName = null,memberContainer = null;
		ArrayList ouList = null,includeGroupList,excludeGroupOUList = new ArrayList();
		HashMap domVsOuList = new HashMap();
		HashMap<String,ArrayList> domVsIncludeGrpOUList = new HashMap<>();
		int fcOptionListSize = 0;

		if(cachedDetails == null)
		{
			setDomainOUHash(loginId, domVsOuList, excludeGroupOUList, domVsIncludeGrpOUList);
		}
		else
		{
			if(cachedDetails.get("domVsOuList") != null)
			{
				domVsOuList = (HashMap)cachedDetails.get("domVsOuList");
				domVsIncludeGrpOUList = (HashMap)cachedDetails.get("domVsIncludeGrpOUList");
				excludeGroupOUList = (ArrayList)cachedDetails.get("excludeGroupOUList");
			}
			else
			{
				setDomainOUHash(loginId, domVsOuList, excludeGroupOUList, domVsIncludeGrpOUList);

				cachedDetails.put("domVsOuList",domVsOuList);
				cachedDetails.put("domVsIncludeGrpOUList",domVsIncludeGrpOUList);
				cachedDetails.put("excludeGroupOUList",excludeGroupOUList);
			}
		}

		if(fcOptionList != null)
		{
			fcOptionListSize = fcOptionList.size();
			boolean isForeignSecPrincipal;
			Hashtable<String, Integer> sidIdentifierMap =  getSIDIdentifierMap(fcOptionList);

			// fcOptionListSize is lowered on each removal so the loop bound follows the shrinking
			// list.
			for(int count =0; count<fcOptionListSize; count++)
			{
				fcOption = fcOptionList.get(count);
				memberDN = fcOption.getValue();
				memberDomainName = DomainUtil.getDomainNamefromDN(memberDN);
				memberContainer = StrUtil.getContainerDNFromDN(memberDN).toUpperCase();
				// The container is compared in upper case, so a member under
				// CN=ForeignSecurityPrincipals in any letter case is recognized.
				isForeignSecPrincipal = (memberContainer).startsWith("CN=FOREIGNSECURITYPRINCIPALS,DC=");
				ouList = (ArrayList)domVsOuList.get(memberDomainName);
				includeGroupList =  domVsIncludeGrpOUList.get(memberDomainName);

				Integer sidIdentifier = sidIdentifierMap.get(memberDN.toLowerCase());

				if (sidIdentifier!= null && sidIdentifier == 2){ //Group

					// A group is removed if it falls in an excluded OU, or if its domain has a
					// non-empty include list and the group is not in it.
					if(fcOption.isValueExistsInOUList(excludeGroupOUList) || ((includeGroupList != null && includeGroupList.size()>0) && !fcOption.isValueExistsInOUList(includeGroupList)))
					{
						fcOptionList.remove(count);
						fcOptionListSize--;
						count--;
					}
				}
				else
				{
					// Foreign security principals, and members of domains with no delegated OUs,
					// are kept whatever their OU.
					if(!isForeignSecPrincipal && ouList != null && ouList.size() > 0)
					{							
						if(!fcOption.isValueExistsInOUList(ouList))
						{
							fcOptionList.remove(count);
							fcOptionListSize--;
							count--;
						}
					}
				}

			}
		}
	}
	
	
    /**
     * Outside workflow mode, this uses domain-based pruning with no cache. In workflow mode,
     * valLst starts as all AD values and loses each entry found inside a delegated OU. What is
     * left counts as unauthorized and is removed from fcOptionList.
     */
    public void removeCopyUnAuthorizedValues(Long loginId,boolean isWorkflowMode,ArrayList valLst){

		if(!isWorkflowMode){
			removeUnAuthorizedValues(loginId,null);
			return;
		}
		ArrayList configuredDomains = WFRequesterUtil.getDomainNamesList(loginId);
		ArrayList delegatedOUList = new ArrayList();
		String domainName = null;
		boolean isExclChildOU = false;
		for (int i =0; i < configuredDomains.size(); i++) {
			domainName = (String)configuredDomains.get(i);
			isExclChildOU = WFRequesterUtil.isExcludeChildOu(domainName,loginId);
			delegatedOUList = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId, isExclChildOU);	
			// If any configured domain has no delegated OUs, the method returns before
			// fcOptionList is changed, so nothing is pruned.
			if(delegatedOUList==null || delegatedOUList.isEmpty())
				return;
			HashMap ouDNMap = OUUtil.getOUDNMap(domainName,valLst);
			Iterator itr = ouDNMap.keySet().iterator();
			while(itr.hasNext()){
				String key = (String)itr.next();
				String objDN = (String)ouDNMap.get(key);			
				// Without child-OU exclusion, a suffix match is enough. For example, a DN
				// "OU=East,OU=Sales,DC=x" falls under a delegated "OU=Sales,DC=x". With exclusion,
				// the DN must equal a delegated OU exactly.
				if(!isExclChildOU){
					objDN = EscapeUtil.getEscapedOuDN(objDN); 
					for(int j=0;j<delegatedOUList.size();j++){
						if(objDN.endsWith((String)delegatedOUList.get(j)))						
							valLst.remove(key);					
					}
				}
				else{
					if(delegatedOUList.contains(objDN))						
						valLst.remove(key);								
				}
			}
		}
		
		// Options whose values are still in valLst are removed, stepping the index back after each
		// removal.
		if(valLst.size() > 0){
		for(int count =0; count< fcOptionList.size(); count++)
		{
			FcOption fcOption = fcOptionList.get(count);
			if(valLst.contains(fcOption.getValue()))					
			{
				fcOptionList.remove(count);
				count--;
			}
		}
		}
	}
    
    
	/**
	 * Builds the OU-based lookups across all configured domains. It adds the exclude and include
	 * group OUs to the lists passed in and merges each domain's delegated OU map into ouMap. A
	 * domain with an empty map adds its default naming context mapped to false, while a null map
	 * adds nothing for that domain.
	 */
	private void setOUAndExcludeMap(Long loginId, FcLayoutField fcLayoutField, ADMPAuthObject authObject, HashMap ouMap, ArrayList excludeGroupOUList, ArrayList includeGroupOUList) {
		ArrayList configuredDomains = HDTDomainHandler.getDomainNamesList(loginId);
		getFcOptionList();
		boolean isOuBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
		Long roleActionId = fcLayoutField.getActionId();
		
		for (int i =0; i < configuredDomains.size(); i++ ) {
			
			Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId,(String)configuredDomains.get(i),roleActionId,isOuBasedDelegation,authObject);
			excludeGroupOUList.addAll((ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"));
			includeGroupOUList.addAll((ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"));
			
			HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction((String)configuredDomains.get(i),roleActionId,authObject);
			
			if(ouAndExcludeMap != null){
				if(!ouAndExcludeMap.isEmpty()){
					ouMap.putAll(ouAndExcludeMap);
				}
				else{
					ouMap.put(DomainUtil.getDefaultNamingContext((String)configuredDomains.get(i)),false);
				}
			}
			
		}
	}
	
	/**
	 * For each configured domain, this adds the excluded group OUs to the shared list. The
	 * domain's OU list and include list are recorded only when it has at least one delegated OU,
	 * which leaves domains without OUs out of both maps.
	 */
	private void setDomainOUHash(Long loginId, HashMap domVsOuList, ArrayList excludeGroupOUList, HashMap<String,ArrayList> domVsIncludeGrpOUList)
	{
		ArrayList ouList = null,configuredDomains = HDTDomainHandler.getDomainNamesList(loginId);
		ArrayList includeGroupOUList = new ArrayList();

		for (int i =0; i < configuredDomains.size(); i++ ) {

			ouList = new ArrayList();
			Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId,(String)configuredDomains.get(i));
			excludeGroupOUList.addAll((ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"));
			ouList.addAll(HelpdeskUtil.getOUList((String)configuredDomains.get(i),loginId));
			if(ouList.size() > 0)
			{
				domVsOuList.put((String)configuredDomains.get(i), ouList);
				domVsIncludeGrpOUList.put((String)configuredDomains.get(i), (ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"));
			}
			includeGroupOUList.addAll((ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"));

		}
		
	}
	
	 /**
	  * Compares two option lists as multisets of values. Options labelled "appendValue" (any case)
	  * are removed in place from both arguments before counting. Example: [A, B] against [B, A] is
	  * true, while [A, A] against [A, B] is false because B finds no match.
	  */
	 public boolean isEquals(ArrayList<FcOption> ar1, ArrayList<FcOption> ar2){
	    	ArrayList<FcOption> ar11 = ar1;
	    	Boolean isEquals = true;
	    	ArrayList<String> ar1Clone = new ArrayList();
	    	for ( int i = 0; i< ar11.size();i++ ) {
				FcOption dbValueObj = ar11.get(i);
				if(dbValueObj.getLabel().equalsIgnoreCase("appendValue")) {
					ar1.remove(dbValueObj);
					i--;
				}
				else
					ar1Clone.add(dbValueObj.getValue());
			}
	    	ar11 = ar2;
	    	for ( int i = 0; i< ar11.size();i++ ) {
				FcOption dbValueObj = ar11.get(i);
				if(dbValueObj.getLabel().equalsIgnoreCase("appendValue")) {
					ar2.remove(dbValueObj);
					i--;
				}
				else{
					// Each match removes only one copy from the value list, so duplicates must
					// occur the same number of times on both sides.
					if(ar1Clone.contains(dbValueObj.getValue())){
						ar1Clone.remove(dbValueObj.getValue());
					}
					else{
						isEquals = false;
						break;
					}
				}
			}
			if(ar1.size() != ar2.size()) {
				return false;
			}
			if( ! isEquals) return isEquals;
			if(ar1Clone.size() != 0)
				return false;
			return true;
	    }
	
	/**
	 * Groups member DNs by the domain taken from each DN, skipping empty domain names, and makes
	 * one UserMgmtUtil lookup per domain. The results are merged into one map. On an exception,
	 * the entries gathered so far are returned, and DNs without an entry are treated as non-groups
	 * by the callers.
	 */
	public Hashtable<String,Integer> getSIDIdentifierMap(ArrayList<FcOption> fcOptions)
	{
		String memberDomainName;
		Hashtable<String,Integer> sidIdentifierMap = new Hashtable<>();
		HashMap<String,ArrayList<String>> domainVsGroupMap = new HashMap<>();

		try
        {
            String memberDN;
            int fcOptionListSize = fcOptions.size();
            
            for (int count = 0; count < fcOptionListSize; count++) {
                memberDN = fcOptionList.get(count).getValue();
                memberDomainName = DomainUtil.getDomainNamefromDN(memberDN);
                if (!memberDomainName.isEmpty())
                {
                    ArrayList<String> objectList = domainVsGroupMap.get(memberDomainName);
                    if (objectList == null)
                    {
                        objectList = new ArrayList<>();
                        domainVsGroupMap.put(memberDomainName, objectList);
                    }
                    objectList.add(memberDN);
                }
            }
            for (Iterator itr = domainVsGroupMap.keySet().iterator(); itr.hasNext(); )
            {
                memberDomainName = (String) itr.next();
                ArrayList<String> objectList = domainVsGroupMap.get(memberDomainName);
                sidIdentifierMap.putAll(UserMgmtUtil.getSIDIdentifierMapFromDN(memberDomainName, objectList));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		return sidIdentifierMap;
	}
}
