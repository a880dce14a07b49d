/*
 * Models a form component that holds an AD object's group memberships as a list of options, where
 * an option flagged selected marks the primary group, alongside JSON maps from group DN to group
 * type and to GUID. Values arrive from component JSON, AD reads, CSV rows, bulk tables or rule
 * input, are pruned against the requester's rights in setAuthorizationDetails, and leave as AD
 * attribute values, bulk table rows, HTML display text and rule export strings. Every method here
 * reads layout attribute 0 as member-of and attribute 1 as primary group. Three flags gate
 * member-of edits, primary group edits and member-of removal; serializeToJSONObject writes them
 * and the JSON-based init methods read them back.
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
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcMemberOfWithPG extends FcMemberOf{
	
	/**
	 * Category of the template this field belongs to, used to look up the default group. It comes
	 * from component JSON or, when that JSON is empty, from the layout tab row; it stays null if
	 * neither supplies it.
	 */
	protected Long templateCategoryId = null;
	/**
	 * Starts true and is narrowed by authorization details; isAuthorizedforCSV and
	 * canEditInBulkMgmtUI report it for member-of edits.
	 */
	private boolean isMemberOfAuthorized = true;
	/**
	 * Starts true and can only be cleared by the setAddRemBtn overloads, or set either way by the
	 * PRIMARY_GROUP_ID authorization key; gates primary group edits.
	 */
	private boolean isSetPGAuthorized = true;
	/**
	 * Starts true; JSON or authorization details may override it, and isAuthorizedforCSV returns
	 * it for the optional third attribute.
	 */
	private boolean isRemoveMemberOfAuthorized = true;

	/**
	 * Filled as a side effect of getRuleFieldListDistinguishedNameValue with the DN of the last
	 * selected option.
	 */
	protected String primaryGroupDN = "";

	public void init(FcLayoutField fcLayoutField){
		// Passing an empty JSONObject makes the length check in the two-argument init skip every
		// restore step, so only the superclass init runs and all flags keep their defaults.
		init(fcLayoutField,new JSONObject());
	}
	
	public void init(FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject){
		super.init(fcLayoutField,fcComponentJsonObject);
		// An empty JSON object means there is no saved state, so every field keeps its current
		// value.
		if(fcComponentJsonObject.length() > 0){
			try {
				// Runs the single-argument init on the same JSON before this class's keys are
				// read.
				init(fcComponentJsonObject);
				
				// getBoolean throws when a key is absent; the catch below then stops the restore,
				// so keys after the missing one are not read. optBoolean lets JSON without the
				// remove key keep the current value.
				this.isMemberOfAuthorized = fcComponentJsonObject.getBoolean("isMemberOfAuthorized");
				this.isSetPGAuthorized = fcComponentJsonObject.getBoolean("isSetPGAuthorized");				
				this.isRemoveMemberOfAuthorized = fcComponentJsonObject.optBoolean("isRemoveMemberOfAuthorized", this.isRemoveMemberOfAuthorized);

				// The GUID and group type maps are stored as JSON text by serializeToJSONObject
				// and parsed back into objects here.
				this.guidObj = new JSONObject(fcComponentJsonObject.getString("guidJSON"));
				this.showAddBtn = fcComponentJsonObject.getBoolean("showAddBtn");
				this.showRemBtn = fcComponentJsonObject.getBoolean("showRemBtn");		
				this.groupTypeObj = new JSONObject(fcComponentJsonObject.getString("GroupTypeJSON"));				
				// Optional key; when absent the inherited flag is left unchanged.
				if(fcComponentJsonObject.has("userModifiedInUI"))
				{
					this.userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Same restore as the two-argument init, but it reads templateCategoryId from the JSON and
	 * does not call the single-argument init; with empty JSON it derives the category from the
	 * DataObject instead.
	 */
	public void init(DataObject dataObject,FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject){
		super.init(dataObject,fcLayoutField,fcComponentJsonObject);
		if(fcComponentJsonObject.length() > 0){
			try {	
				// Optional: when serializeToJSONObject saw a null category, org.json's put with
				// null leaves the key out, so this guard avoids a getLong failure.
				if(fcComponentJsonObject.has("templateCategoryId")){
					this.templateCategoryId = fcComponentJsonObject.getLong("templateCategoryId");
				}
				this.isMemberOfAuthorized = fcComponentJsonObject.getBoolean("isMemberOfAuthorized");
				this.isSetPGAuthorized = fcComponentJsonObject.getBoolean("isSetPGAuthorized");				
				this.isRemoveMemberOfAuthorized = fcComponentJsonObject.optBoolean("isRemoveMemberOfAuthorized", this.isRemoveMemberOfAuthorized);

				this.guidObj = new JSONObject(fcComponentJsonObject.getString("guidJSON"));
				this.showAddBtn = fcComponentJsonObject.getBoolean("showAddBtn");
				this.showRemBtn = fcComponentJsonObject.getBoolean("showRemBtn");		
				
				this.groupTypeObj = new JSONObject(fcComponentJsonObject.getString("GroupTypeJSON"));
				
				if(fcComponentJsonObject.has("userModifiedInUI"))
				{
					this.userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else{
			// No saved state, so the category is resolved from the layout tab row in the
			// DataObject.
			this.setTemplateCategoryId(dataObject);
		}
	}
	
	/**
	 * Reads LAYOUT_ID from the FcLayoutTab row and resolves it through FcLayoutViewHandler. A null
	 * or empty DataObject, a missing row or any exception leaves templateCategoryId unchanged.
	 */
	private void setTemplateCategoryId(DataObject dataObj){
		if(dataObj == null || dataObj.isEmpty()){
			return;
		}
		
		try {
			Row row = dataObj.getRow("FcLayoutTab");
			if(row != null){
				Long layoutId = (Long)row.get("LAYOUT_ID");
				this.templateCategoryId =  FcLayoutViewHandler.getTemplateCategoryId(layoutId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds this class's state to the superclass JSON under the same keys the init methods read,
	 * with the GUID and type maps written as strings. appendValue is also written, but the init
	 * methods in this class do not read it back.
	 */
	public JSONObject serializeToJSONObject(){
		JSONObject serializedJSONObject =  super.serializeToJSONObject();
		
		try {
			serializedJSONObject.put("templateCategoryId",this.templateCategoryId);
			serializedJSONObject.put("isMemberOfAuthorized",this.isMemberOfAuthorized);
			serializedJSONObject.put("isSetPGAuthorized",this.isSetPGAuthorized);
			serializedJSONObject.put("isRemoveMemberOfAuthorized",this.isRemoveMemberOfAuthorized);

			serializedJSONObject.put("guidJSON",this.guidObj.toString());
			serializedJSONObject.put("GroupTypeJSON",this.groupTypeObj.toString());			
			serializedJSONObject.put("showAddBtn",this.showAddBtn);
			serializedJSONObject.put("showRemBtn",this.showRemBtn);
			
			serializedJSONObject.put("appendValue", getAppendValue());
			serializedJSONObject.put("userModifiedInUI",userModifiedInUI);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return serializedJSONObject;
	}
	
	/**
	 * Add the Primary Group with Member of which is not present in the user Value . 
	 */
	public void applyTemplate(FcLayoutField userDataField)
	{
		// Merging only happens when the user field's component id is 42; any other id leaves this
		// template component untouched.
		Long componentId  = userDataField.getComponentId();
		if(componentId.intValue() == 42)
		{
			// Records whether the user's list already has a primary group; if it has one, the
			// user's choice is kept.
			boolean isPGAvailable = false;
			FcMemberOfWithPG userC = (FcMemberOfWithPG)userDataField.getIComponent();
			ArrayList<FcOption>  userValue = userC.getFcOptionList();
			for (FcOption fcOption : userValue) 
			{
				if(fcOption.getIsSelected())
				{
					isPGAvailable  = true;
				}					
			}
			FcOption pgFcOption = null;
			if(!isPGAvailable)//If no Primary Groups are selected,add the Primary Group to the member of
			{
				// Takes this template's primary group and marks the user's option with the same DN
				// (compared case-insensitively) as primary. Example: user [A, B] with none
				// selected and template primary B gives [A, B] with B selected.
				pgFcOption  = this.getPGFcOption();
				if(pgFcOption != null)
				{
					for (FcOption fcOption : userValue) 
					{
						if(fcOption.getValue().equalsIgnoreCase(pgFcOption.getValue()) ){
							fcOption.setIsSelected(true);
							isPGAvailable = true;
							break;
						}
					}
				}
			}
			logg.log(Level.INFO," User Value updated over the template value for Member Of Selection ");
			// The template now adopts the user's maps, unauthorized and out-of-scope groups and
			// option list, so the result is the user's value with the template primary group
			// merged in.
			this.guidObj  = userC.getGuidObj();
			this.groupTypeObj = userC.getGroupTypeObj();
			this.unauthorizedGroups = userC.getUnAuthorisedGroups();
			this.setFcOptionList(userValue);
			this.outOfScopeGroups = userC.getOutOfScopeGroups();
			// The template primary group was not among the user's DNs, so it is appended as
			// primary and its type and GUID are fetched. Example: user [A, B] and template primary
			// C gives [A, B, C] with C selected. Lookup failures are silently ignored.
			if(!isPGAvailable) 
			{
				this.getFcOptionList().add(pgFcOption);
				try {
					this.groupTypeObj.put(pgFcOption.getValue(), GroupHandler.getGroupType(pgFcOption.getValue()));
					this.guidObj.put(pgFcOption.getValue(), GroupHandler.getGUID(pgFcOption.getValue()));
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Returns the first selected option, or null when none is selected; if several are selected,
	 * only the first is reported.
	 */
	public FcOption getPGFcOption() {
		ArrayList<FcOption> fcOptionList=this.getFcOptionList();
		for (FcOption fcOption : fcOptionList) {
			if(fcOption.getIsSelected())
			{
				return fcOption;
			}
		}
		return null;
	}

	/**
	 * Treats this component as the value received from the client and the field's component as the
	 * value that was sent to it. isEquals removes appendValue options from both lists as a side
	 * effect.
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField ){
		boolean returnValue = false;
		FcMemberOfWithPG toClientC = (FcMemberOfWithPG) toClientField.getIComponent();

		ArrayList<FcOption> toClientValue = toClientC.getFcOptionList();
		ArrayList<FcOption> fromClientValue = this.getFcOptionList();

		if(!isEquals(fromClientValue, toClientValue)){
			returnValue = true;
		}
		return returnValue;
	}
	
	/**
	 * With a null cache, the full overload builds a fresh Hashtable, so no group lookups are
	 * shared across calls.
	 */
	public void setAuthorizationDetails(FcLayoutField fcLayoutField,JSONObject authorizationDetails){
		setAuthorizationDetails(fcLayoutField, authorizationDetails, null);
	}


	/**
	 * Applies permission flags, sets the add and remove buttons, then drops options for groups the
	 * requester cannot resolve and restores a default or primary group if needed. cachedDetails
	 * maps lower-cased DN to group Properties and "DefaultOption" to the default group option, so
	 * sharing one cache across many fields avoids repeated lookups.
	 */
	public void setAuthorizationDetails(FcLayoutField fcLayoutField,
			JSONObject authorizationDetails, Hashtable cachedDetails) {

		try {
			fcLayoutField.setIsComponentLevelAuthorized(true);//Component itself is authorized for this field.
			String scope = getScope(fcLayoutField); 
			
			// Each flag is overwritten only when its key is present, so absent keys keep the
			// values restored from JSON.
			if(authorizationDetails.has("MEMBER_OF")){
				this.isMemberOfAuthorized = authorizationDetails.getBoolean("MEMBER_OF");
			}
			
			if(authorizationDetails.has("PRIMARY_GROUP_ID")){
				this.isSetPGAuthorized = authorizationDetails.getBoolean("PRIMARY_GROUP_ID");
			}
			
			if(authorizationDetails.has("REMOVE_MEMBER_OF")){
				this.isRemoveMemberOfAuthorized = authorizationDetails.getBoolean("REMOVE_MEMBER_OF");
			}
			
			// get throws when authObject or domainName is missing; the catch at the end then
			// abandons the method, leaving the option list untouched.
			ADMPAuthObject authObject = (ADMPAuthObject)authorizationDetails.get("authObject");
			String domainName = (String)authorizationDetails.get("domainName");
			// Prefers the action list for this domain and falls back to the login's general action
			// list.
			HashSet<Long> actionList = authObject.getActionList(domainName);

			if (actionList == null) {
				actionList = authObject.getActionList();
			}

			// OU-based delegation applies only when the system parameter is true and an OU DN is
			// supplied; otherwise buttons are decided from the action list and template category.
			if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && authorizationDetails.has("ouDN")){
				setAddRemBtn(authorizationDetails);
			}
			else{
				setAddRemBtn(actionList, authorizationDetails.getLong("templateCategoryId"));
			}
	
			Long loginId = authObject.getLoginId();
			ArrayList<FcOption> fcOptionList = getFcOptionList();
			ArrayList<String> groupList = new ArrayList<String>();
			if(cachedDetails == null){
				cachedDetails = new Hashtable();
			}
	
			// Gathers only DNs not yet cached. The cache check uses lower case but the DN is
			// queried in its original case.
			for (FcOption fcOption : fcOptionList) {
				String dN=fcOption.getValue();
				if(!cachedDetails.containsKey(dN.toLowerCase())){
					groupList.add(fcOption.getValue());
				}
			}
	
			Hashtable groupProps=new Hashtable();

			if(!groupList.isEmpty()){				
				// Properties of the uncached DNs are fetched for this login, action and scope; the
				// result is looked up by lower-cased DN below.
				groupProps = GroupHandler.getGroupsPropFromDN(domainName, loginId, groupList , fcLayoutField.getActionId(), authObject, scope);
			}

			FcOption defaultFcOption = null;

			// The default group is looked up once per cache, with the admin login id rather than
			// the requester's.
			if(cachedDetails.containsKey("DefaultOption")){
				defaultFcOption = (FcOption) cachedDetails.get("DefaultOption");
			}else{
				defaultFcOption = FcLayoutUtil.getDefaultGroupOption(templateCategoryId, domainName, CommonUtil.ADMIN_LOGIN_ID);

				cachedDetails.put("DefaultOption", defaultFcOption);
			}

			String rm="";


			boolean isPGRemoved=false;
			// Removes options whose DN was neither returned nor cached; count-- makes the loop
			// revisit the index that now holds the next option. Example: [A, B, C] with B
			// unresolved removes index 1, count goes back to 0 and then to 1, so C is checked
			// next. Newly resolved DNs are cached for later calls.
			for(int count =0;count<(fcOptionList.size());count++){
				FcOption fcOption = fcOptionList.get(count);
				String dn = (fcOption.getValue()).toLowerCase();
				if(groupProps.get(dn) == null && !cachedDetails.containsKey(dn)){

					// The removed option was the primary group, so a replacement is chosen after
					// the loop.
					if(fcOption.getIsSelected()){
						isPGRemoved = true;
					}

					fcOptionList.remove(count);
					count--;					
					rm=rm+","+dn;
				}
				else if(groupProps.get(dn) !=  null && !cachedDetails.containsKey(dn)){
					cachedDetails.put(dn,groupProps.get(dn));
				}
			}
			// The category comes from authorizationDetails, not from the templateCategoryId field
			// used for the default group above.
			boolean isModifyObject=FcLayoutUtil.isModifyObjectCategory(authorizationDetails.getLong("templateCategoryId"));
			// For anything other than a modification, an emptied list falls back to the default
			// group. Its selected flag is left as returned by the lookup. Type and GUID come from
			// the cache, keyed by the DN as given, or from fresh lookups.
			if(fcOptionList.size() == 0 && !isModifyObject){
				fcOptionList.add(defaultFcOption);
	
				String defaultDN = defaultFcOption.getValue();
				if(cachedDetails.containsKey(defaultDN)){
					Properties prop = (Properties) cachedDetails.get(defaultDN);
					this.groupTypeObj.put(defaultDN, (String)prop.get("GROUPTYPE"));
					this.guidObj.put(defaultDN, (String)prop.get("OBJECT_GUID"));
				}else{
					this.groupTypeObj.put(defaultDN, GroupHandler.getGroupType(defaultDN));
					this.guidObj.put(defaultDN, GroupHandler.getGUID(defaultDN));
				}
			}else if(isPGRemoved){

				boolean isPGSet=false;
				for (FcOption fcOption : fcOptionList) {
					if(fcOption.getValue().equalsIgnoreCase(defaultFcOption.getValue())){
						fcOption.setIsSelected(true); //set the default group as the primary group.
						isPGSet = true;
					}
				}

				if(!isPGSet){
					defaultFcOption.setIsSelected(true);
					fcOptionList.add(defaultFcOption);

					String defaultDN = defaultFcOption.getValue();
					if(cachedDetails.containsKey(defaultDN)){
						Properties prop = (Properties) cachedDetails.get(defaultDN);
						this.groupTypeObj.put(defaultDN, (String)prop.get("GROUPTYPE"));
						this.guidObj.put(defaultDN, (String)prop.get("OBJECT_GUID"));
					}else{
						this.groupTypeObj.put(defaultDN, GroupHandler.getGroupType(defaultDN));
						this.guidObj.put(defaultDN, GroupHandler.getGUID(defaultDN));
					}
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	
	
	/**
	 * Checks if both the value lists are same.
	 * 
	 * Removes the appendValue option from both lists and keeps the non selected DNs of the first list.
	 * Then iterates through the second list and matches its DNs and its selected (primary) group
	 * against the first list.
	 * 
	 * @param ar1
	 * @param ar2
	 * @return if both have same value
	 * 
	 */
	public boolean isEquals(ArrayList<FcOption> ar1, ArrayList<FcOption> ar2) {
		// Example: ar1 [A(selected), B] and ar2 [B, A(selected)] leaves ar1Clone [B] with primary
		// A; B matches and is consumed, A passes as the same primary, sizes are 2 and 2, the clone
		// is empty, so the result is true. DNs here are compared case-sensitively. Both argument
		// lists lose their first appendValue option.
		ArrayList<FcOption> currentList = ar1;

		Boolean isEquals = Boolean.TRUE;

		// Non-primary DNs of ar1; each match found in ar2 removes one occurrence, so duplicates
		// must match one for one.
		ArrayList<String> ar1Clone=new ArrayList();
		// Stays empty when ar1 has no selected option.
		String IsSelectedValue="";
		
		for (int i=0;i<currentList.size();i++)
		{
			FcOption dbValueObj=currentList.get(i);
			// Only the first appendValue option is removed. The break is required because the list
			// is modified while it is indexed.
			if(dbValueObj.getLabel().equalsIgnoreCase("appendValue")){
			ar1.remove(dbValueObj);
			break;
			}
		}
		for(int i=0;i<currentList.size();i++)
		{
			FcOption dbValueObj=currentList.get(i);
			if(dbValueObj.getIsSelected())
				IsSelectedValue=dbValueObj.getValue();
			else
				ar1Clone.add(dbValueObj.getValue());
		}
		currentList = ar2;
		for (int i=0;i<currentList.size();i++)
		{
			FcOption dbValueObj=currentList.get(i);
			if(dbValueObj.getLabel().equalsIgnoreCase("appendValue")){
			ar2.remove(dbValueObj);
			break;
			}
		}
		for(int i=0;i<currentList.size();i++)
		{
			FcOption dbValueObj=currentList.get(i);
			if(ar1Clone.contains(dbValueObj.getValue()))
			{
				// A DN that is non-primary in ar1 but primary in ar2 means the primary group
				// changed.
				if(dbValueObj.getIsSelected()&& !dbValueObj.getValue().equals(IsSelectedValue))
				{
					isEquals=Boolean.FALSE;
					break;
				}
				ar1Clone.remove(dbValueObj.getValue());
			}
			else
			{
				// A DN that is not among ar1's non-primary DNs passes only when it is ar2's
				// primary and equals ar1's primary DN.
				if(dbValueObj.getIsSelected()&& dbValueObj.getValue().equals(IsSelectedValue))
				{continue;}
				else
				{
				isEquals=Boolean.FALSE;
				break;
				}
			}
		}
		// The size check catches ar2 lacking ar1's primary. Example: ar1 [A(selected), B] and ar2
		// [B] passes the loop with an empty clone, but sizes 2 and 1 differ, so the result is
		// false. A non-empty clone means ar2 lacks some of ar1's other groups.
		if(ar1.size()!=ar2.size())
			return false;
		else if(!isEquals)
			return isEquals;
		else
		{
			if(ar1Clone.size()!=0)
				return false;
			else
			return true;
		}
	}
	
	/**
	 * 
	 * Checks if a group's behaviour can be changed as set by CSV.
	 * This can be called if other parameter is not handled by ADSM.
	 * @param fcLayoutField
	 * @param ldapName
	 * @return
	 */
	public boolean isAuthorizedforCSV(FcLayoutField fcLayoutField, String ldapName){

		// Matches the CSV header name case-insensitively against attributes 0, 1 and the optional
		// third attribute and returns that attribute's flag. An unmatched name, or a field with
		// fewer than two attributes (the exception is caught), gives false.
		try {
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
	
			FcAttributes memberOfAttr = fcAttributesList.get(0);
			FcAttributes primaryGroupAttr = fcAttributesList.get(1);
			FcAttributes removeMemOfAttr=null;
	
			if(fcAttributesList.size()>2){
				removeMemOfAttr = fcAttributesList.get(2);
			}
	
			if(memberOfAttr.getAttribLdapName().equalsIgnoreCase(ldapName)){
				return this.isMemberOfAuthorized;
			}else if(primaryGroupAttr.getAttribLdapName().equalsIgnoreCase(ldapName)){
				return this.isSetPGAuthorized;
			}else if(removeMemOfAttr != null) {
				if(removeMemOfAttr.getAttribLdapName().equalsIgnoreCase(ldapName)) {
					return this.isRemoveMemberOfAuthorized;
				}
			}else if(fcAttributesList.size()>2){
				FcAttributes removeMemberOfAttr = fcAttributesList.get(2);
				if(removeMemberOfAttr.getAttribLdapName().equalsIgnoreCase(ldapName)){
					return this.isRemoveMemberOfAuthorized;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean canEditInBulkMgmtUI(FcLayoutField fcLayoutField, String columnName) {
		// Only these two exact column names are editable in the bulk UI; any other name, including
		// remove-member-of, returns false.
		if("MEMBER_OF".equals(columnName)){
			return this.isMemberOfAuthorized;
		}else if("PRIMARY_GROUP_ID".equals(columnName)){
			return this.isSetPGAuthorized;
		}
		
		return false;
	}

	
	/**
	 * Sets the member of and primary group attribute values to be updated in AD.
	 * 
	 * @param fcLayoutField
	 * @param isModification
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification){

		// For creation, an empty list clears both attributes. Otherwise member-of gets every DN
		// including the primary, and primary group gets the last selected option's DN; with no
		// selected option, primary group keeps its previous value. In a modification, an empty
		// list sets member-of to an empty list rather than null.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes memberOfAttr = fcAttributesList.get(0);
		FcAttributes primaryGroupAttr = fcAttributesList.get(1);
		if(!isModification && hasEmptyValue())
		{
			memberOfAttr.setAttributeValue(null);
			primaryGroupAttr.setAttributeValue(null);
		}
		else
		{
			ArrayList<String> tempList = new ArrayList<String> ();
			for (int i = 0; i < fcOptionList.size(); i++) {
				FcOption option = fcOptionList.get(i);
				if(option.getIsSelected())
					primaryGroupAttr.setAttributeValue(option.getValue());
				tempList.add(option.getValue());
			}
			memberOfAttr.setAttributeValue(tempList);
		}
	}



	
	/**
	 * Sets the member of and primary group attribute values for the bulk display.
	 * 
	 * If more than the default group is present, all the groups are set with the selected one as primary group.
	 * If only the default group is present, it is set as both member of and primary group.
	 * If there are no groups, both attributes are set empty.
	 * 
	 */
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		// A single non-default group goes through the first branch, so primary group is set only
		// if that option is selected. The dpValues table must hold "defaultGroupOption" when
		// exactly one group is present.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes memberOfAttr = fcAttributesList.get(0);
		FcAttributes primaryGroupAttr = fcAttributesList.get(1);

		boolean showInUI = false;
		if(prop.get("csvLdapNames") != null){
			ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
			//if any one of the attribute's value is supplied via CSV
			if(csvLdapNames.contains(memberOfAttr.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()){
				showInUI = true;
			}
		}
		
		if(!this.hasDefaultGroupOnly((Hashtable) prop.get("dpValues"))){
			ArrayList<String> tempList = new ArrayList<String> ();
			for (int i = 0; i < fcOptionList.size(); i++) {
				FcOption option = fcOptionList.get(i);
				if(option.getIsSelected())
					primaryGroupAttr.setAttributeValue(option.getValue());
				tempList.add(option.getValue());
			}
			memberOfAttr.setAttributeValue(tempList);
		}else if(!this.hasEmptyValue()) //only the default group is present
		{
			// The lone default group is reported as primary whether or not its option is flagged
			// selected.
			FcOption option = fcOptionList.get(0);
			ArrayList<String> tempList = new ArrayList<String> ();
			tempList.add(option.getValue());
			memberOfAttr.setAttributeValue(tempList);
			primaryGroupAttr.setAttributeValue(option.getValue());
		}
		else
		{
			memberOfAttr.setAttributeValue(null);
			primaryGroupAttr.setAttributeValue(null);
		}
		
	
	}
	
	/**
	 * Works like setAttributesToAD but without the creation or modification distinction: an empty
	 * list clears both attributes, and otherwise the last selected DN becomes primary group.
	 */
	public void setValueForAuditDisplay(FcLayoutField fcLayoutField, Properties dpValues) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

		FcAttributes memberOfAttr = fcAttributesList.get(0);
		FcAttributes primaryGroupAttr = fcAttributesList.get(1);
		int fcOptionListSize  = fcOptionList.size();
		if(fcOptionListSize>0){
			ArrayList<String> tempList = new ArrayList<String> ();
			for (int i = 0; i < fcOptionListSize; i++) {
				FcOption option = fcOptionList.get(i);
				if(option.getIsSelected())
					primaryGroupAttr.setAttributeValue(option.getValue());
				tempList.add(option.getValue());
			}
			memberOfAttr.setAttributeValue(tempList);
		}else{
			memberOfAttr.setAttributeValue(null);
			primaryGroupAttr.setAttributeValue(null);
		}		
	}

	
	/**
	 * Fills the value for this field by using the ldap name
	 * 
	 * @param fcLayoutField
	 * @param headerVector
	 * @param valueVector
	 * @param filledheaders 
	 * @param prop
	 * @throws Exception 
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
		
		// Runs two passes over the headers: member-of first, then primary group, because the
		// primary group pass decides whether to append to or replace the list depending on whether
		// member-of came from this CSV row.
		boolean isFilled = false;

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

		String scope = getScope(fcLayoutField); 
		
		FcAttributes memberOfAttr = fcAttributesList.get(0);
		FcAttributes primaryGroupAttr = fcAttributesList.get(1);
		// Defaults to creation when the caller gives no flag; it selects which action id is used
		// for the primary group lookup.
		boolean isModification = prop.get("isModification")!=null?((Boolean)prop.get("isModification")).booleanValue():false;
		boolean isMemberOfPresent = false;
		try {

			// filling the values into the FcAttributes from the CSV by matching
			// the header ldap name with the attribute's ldap name
			for(int i=0;i<headerVector.size();i++){
				String headerLdapName = headerVector.get(i).toString();
				
				// Header names match case-insensitively. A blank cell skips the column, leaving
				// the current list and filledheaders unchanged.
				if(memberOfAttr.getAttribLdapName().equalsIgnoreCase(headerLdapName)){
					String value = valueVector.get(i).toString();
					if(value!=null && !value.trim().equals(""))
					{
						isMemberOfPresent = true;
					/* start */
					/*
					 * Used to fill Member of from CSV in case of Group creation
					 * and user creation
					 */
					String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);// Handles multiline and multi-value  CSV columns					
					ArrayList list = new ArrayList();
					for (String string : multiValuesArray) {
						list.add(string.trim());
					}
					ArrayList<String> escapedList  = FcLayoutUtil.getEscapedList(list, memberOfAttr.getAttribColumnName());
					// Getting the GUID and group name of the groups given in the CSV								
					String[] columns = new String[] {"OBJECT_GUID","DISTINGUISHED_NAME","GROUP_NAME","GROUP_SCOPE","GROUP_TYPE","GROUPTYPE"};
					// Group properties are fetched with no login id; results are keyed by
					// lower-cased DN, hence the toLowerCase lookup below.
					Hashtable groupProps = GroupHandler.getGroupsPropFromDN((String)prop.get("domainName"), null, escapedList, scope, columns);

					ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
					for (String dnString : escapedList) {
						String displayName = null;
						String groupType1 = "";
						String objectGUID = "";
						Properties groupProperty = (Properties) groupProps.get(dnString.toLowerCase());
						if(groupProperty != null){
							objectGUID = groupProperty.getProperty("OBJECT_GUID");
							groupType1=String.valueOf(groupProperty.get("GROUPTYPE"));
							displayName = groupProperty.getProperty("GROUP_NAME");
						}

						if(displayName == null || displayName.trim().length() == 0){
							//If the user does not have read access to the group, get to know through mail box objects.							
							displayName = FcLayoutUtil.getGroupDisplayName("ADSMMailBoxObjects", "NAME", dnString);
						}

						if(displayName != null && displayName.trim().length() == 0){
							//TODO : Handle Exception for member of, if the group is not valid
						}			

						// Type and GUID are stored even for unresolved groups, using empty
						// strings, so each CSV DN has an entry in both maps.
						this.guidObj.put(dnString, objectGUID);
						this.groupTypeObj.put(dnString, groupType1);

						// Every CSV member-of option starts non-primary; only the primary group
						// pass can select one.
						FcOption fcOption = new FcOption(dnString, displayName, false);
						fcOptionList.add(fcOption);
					}

					// Replaces the whole list, so CSV member-of values overwrite earlier values
					// rather than merge with them.
					setFcOptionList(fcOptionList);
					isFilled = true;
					//if member of is given from CSV then set the flag false
					userModifiedInUI =false;			
					/* end */
					filledheaders.add(headerLdapName);					
					}
				}
			}

			for(int i=0;i<headerVector.size();i++){
				String headerLdapName = headerVector.get(i).toString();
	
				if(primaryGroupAttr.getAttribLdapName().equalsIgnoreCase(headerLdapName)){
	
					// The primary group column holds a group RID, not a DN, so it is resolved
					// through a domain-wide query keyed by RID.
					String primaryGroupRID = valueVector.get(i).toString();

					//If the value of primary group rid is present in CSV, then retrieve the data from active directory and populate the values
					//and add as the primary group.
					if(primaryGroupRID!=null && !primaryGroupRID.trim().equals(""))
					{

						DomainUtil.getDefaultNamingContext((String)prop.get("domainName"));

						String[] columns = new String[]{"DISTINGUISHED_NAME","GROUP_NAME","SID_STRING"};
						// Uses the modify action id for modifications and the create action id
						// otherwise, with 0 when the attribute has none.
						Long actionId = isModification?primaryGroupAttr.getModifyId():primaryGroupAttr.getActionId();
						if(actionId == null){
							actionId = 0l;
						}
						boolean isWorkflowMode = false;
						boolean isExcludeChildOU = false;
						Long loginId = (Long) prop.get("loginId");
						String domainName = (String)prop.get("domainName");
						if(prop.get("isWorkFlowMode") != null){
							isWorkflowMode = ((Boolean) prop.get("isWorkFlowMode")).booleanValue();
							if (isWorkflowMode) {
								isExcludeChildOU = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
							}
						}
						ADMPAuthObject authObject = prop.get("authObject") != null ?(ADMPAuthObject)prop.get("authObject") : null;
	
						// Passes "RID" as the key type, and the result is then looked up by the
						// RID text from the CSV.
						Hashtable groupProps = GroupHandler.getGroupsProperties(domainName, loginId,null,"RID","domain",columns,null,actionId, authObject, isWorkflowMode, isExcludeChildOU);
	
						// When the RID is not found the list is left unchanged, yet the column
						// still counts as filled and is added to filledheaders below.
						if(groupProps.get(primaryGroupRID) != null){
							Properties pgGroupProp = (Properties) groupProps.get(primaryGroupRID);
							String primaryGroupDN1 = (String) pgGroupProp.get("DISTINGUISHED_NAME");

							String primaryGroupDisplayName=(String)pgGroupProp.get("GROUP_NAME");

							boolean isPGAvailable = false;
							// Marks the matching DN as primary and clears the flag on every other
							// option.
							for (FcOption fcOption : this.getFcOptionList()) {
								if(primaryGroupDN1.equalsIgnoreCase(fcOption.getValue())){
									isPGAvailable = true;
									fcOption.setIsSelected(true);
								}else{
									fcOption.setIsSelected(false);
								}
							}

							// The primary group is not in the list yet. If member-of came from
							// this CSV row it is appended; otherwise the list becomes just this
							// group. Example: member-of A and B with an RID resolving to C gives
							// [A, B, C] with C primary; with no member-of column it gives [C].
							if(!isPGAvailable){

								FcOption fcOption = new FcOption(primaryGroupDN1, primaryGroupDisplayName, true);
								this.groupTypeObj.put(primaryGroupDN1,GroupHandler.getGroupType(primaryGroupDN1));
								this.guidObj.put(primaryGroupDN1, GroupHandler.getGUID(primaryGroupDN1));

								if(isMemberOfPresent){
									this.getFcOptionList().add(fcOption);
								}else{
									ArrayList<FcOption>  fcOptionList = new ArrayList<FcOption>();
									fcOptionList.add(fcOption);

									setFcOptionList(fcOptionList);
								}
							}
						}
	
						isFilled = true;
						//if Primary group is given from CSV then set the flag false
						userModifiedInUI =false;
						filledheaders.add(headerLdapName);
					}
				}
			}
		} catch (Exception e) {
			// Errors are printed and swallowed; the return value only reflects the steps completed
			// before the failure.
			e.printStackTrace();
		}
		return isFilled;
	}


	public void addRowForBulkMgmt(FcLayoutField fcLayoutField,
			DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();

		FcAttributes memberOfAttr = fcAttributesList.get(0);
		FcAttributes primaryGroupAttr = fcAttributesList.get(1);

		boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
		if(fcLayoutField.getIsCustomField()){
			//rows are not added when these are custom fields
		}else{
			String bulkLayoutTableName = memberOfAttr.getBulkLayoutTableName();
			//Adding rows for 'Member of' only if there is value
			if(!this.hasEmptyValue())
			{
				//Member of can be added only if the bulkmanagement table is not null
				if(bulkLayoutTableName!=null && !bulkLayoutTableName.equals("")){					
					//Delete existing values from table if user has edited the values
					if(objectIndexType==FcExecuteActionConstants.userDataId || objectIndexType == FcExecuteActionConstants.adDataId)//this check required while fetching values from CSV to update the values in ADSM table
					{
						// For user or AD data, existing member-of rows for this object are deleted
						// first, except rows flagged as remove-selected-group entries, so
						// re-saving does not duplicate groups.
						Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"),objectIndexId,0);
						cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"),objectIndexType,0));
						cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "REMOVE_SELECTED_GROUP"),"false",0));
						dataObj.deleteRows(bulkLayoutTableName,cri);
					}
					// The primary group also gets its own member-of row, since the list keeps it
					// among the members.
					Iterator itr = this.getFcOptionList().iterator();
					while(itr.hasNext()){
						FcOption fcOption = (FcOption) itr.next();
						Row row = new Row(bulkLayoutTableName);				
						row.set("OBJECT_INDEX_ID",objectIndexId);
						row.set("OBJECT_INDEX_TYPE",objectIndexType);
						row.set(memberOfAttr.getAttribColumnName(),fcOption.getValue());

						try {
							// getInt also accepts numeric strings, which the CSV and AD paths
							// store. A missing or non-numeric entry is silently skipped, so the
							// row is still added but without one or both columns.
							row.set("GROUPTYPE",this.groupTypeObj.getInt(fcOption.getValue()));
							row.set("OBJECT_GUID",this.guidObj.getString(fcOption.getValue()));
						} catch (Exception e) {}
						dataObj.addRow(row);
					}
				}
				//For primary group Row should be updated instead of adding a new row
				//adding the primary group
				String pgGroupbulkLayoutTableName = primaryGroupAttr.getBulkLayoutTableName();			
				if(pgGroupbulkLayoutTableName!=null && !pgGroupbulkLayoutTableName.equals("")){
					
					// Reuses the object's existing primary group row or creates one, then stores
					// the first selected DN, or an empty string when none is selected.
					Row row = FcLayoutUtil.getObjectIndexRow(dataObj, pgGroupbulkLayoutTableName, objectIndexId, objectIndexType);
					if(row == null){
						row = new Row(pgGroupbulkLayoutTableName);
						row.set("OBJECT_INDEX_ID",objectIndexId);
						row.set("OBJECT_INDEX_TYPE",objectIndexType);
						dataObj.addRow(row);
					}
					String pgDNStr= "";
					for (FcOption fcOption: this.getFcOptionList()) {
						if(fcOption.getIsSelected())
						{
							pgDNStr=fcOption.getValue();
							break;
						}
					}
					row.set(primaryGroupAttr.getAttribColumnName(),pgDNStr);
					dataObj.updateRow(row);
				}
			}
			//Adding row if user has changed group from UI so that if user saves the object we will remove all the groups from object except those selected groups for remove selected group option
			if(isModification && objectIndexType == FcExecuteActionConstants.userDataId && userModifiedInUI && bulkLayoutTableName!=null && !bulkLayoutTableName.equals("")){
				Row row = new Row(bulkLayoutTableName);
				row.set("OBJECT_INDEX_ID",objectIndexId);
				row.set("OBJECT_INDEX_TYPE",objectIndexType);
				row.set(memberOfAttr.getAttribColumnName(),"#");//inserting # so that we can remove all groups
				dataObj.addRow(row);
			}
		}
	}


	/**
	 * The superclass fills the member list first, and the primary group is then applied to that
	 * list, so the call order matters. The result is true if the superclass found values or the
	 * primary group column is non-null.
	 */
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes primaryGroupAttr = fcAttributesList.get(1);
		String pgGroupbulkLayoutTableName = primaryGroupAttr.getBulkLayoutTableName();
		boolean hasValue  = super.fillFromBulkLayoutTable(fcLayoutField, dataObj, templateCategoryId, prop);
		if(pgGroupbulkLayoutTableName!=null && !pgGroupbulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(pgGroupbulkLayoutTableName)){					
			Row row = dataObj.getFirstRow(pgGroupbulkLayoutTableName);
			boolean isPgSet = false;
			if(row != null){
				if(row.get(primaryGroupAttr.getAttribColumnName() ) != null )
				{
					hasValue = true;
				}
				String pgDNStr;
				// A null column becomes an empty string, which clears every option's primary flag
				// when no DN matches.
				pgDNStr = (row.get(primaryGroupAttr.getAttribColumnName()) == null?"":(String) row.get(primaryGroupAttr.getAttribColumnName()));					
				for (FcOption fcOption : this.getFcOptionList()) {
					if(fcOption.getValue().equalsIgnoreCase(pgDNStr))
					{
						fcOption.setIsSelected(true);
						isPgSet = true;
					}else{
						fcOption.setIsSelected(false);
					}
				}
				try {
					// A primary group the requester may not see is kept: it is re-added as primary
					// with its stored label and removed from the unauthorized map.
					if(!isPgSet && this.unauthorizedGroups.has(pgDNStr)){
						String label = this.unauthorizedGroups.getString(pgDNStr);
						FcOption fcOpt = new FcOption(pgDNStr, label, true);
						this.fcOptionList.add(fcOpt);
						this.unauthorizedGroups.remove(pgDNStr);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return hasValue;
	}
	
	public boolean hasEmptyValue() {
		// appendValue marker options count as values, so a list holding only that marker is not
		// empty.
		if(this.fcOptionList.size()==0)
			return true;
		return false;
	}

	/**
	 * Builds the AD-side value for this field as a clone stored in adDataContainer: the primary
	 * group resolved from its RID first, then authorized member-of groups, then remaining DNs with
	 * placeholder type and GUID. Only when showADValue is set does this component's own list
	 * change, becoming the AD value merged with the template's groups.
	 */
	public void setValuesFromAD(FcLayoutField fcLayoutField,FcFormDataContainer adDataContainer, Properties valuesList,Properties prop, boolean showADValue) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		String scope = getScope(fcLayoutField); 
		FcAttributes fcAttribute = fcAttributesList.get(0);

		String ldapName  = fcAttribute.getAttribLdapName();

		FcAttributes primaryGroupAttr = fcAttributesList.get(1);
		String primaryGroupldapName = primaryGroupAttr.getAttribLdapName();
		
		boolean isCopiedObject = false;
		Boolean isWorkFlowMode=false; 
		Boolean isExclChildOU=false;
		if(prop.get("isCopyExecuteFlow") != null){
			isCopiedObject=(Boolean)prop.get("isCopyExecuteFlow");
		}if(prop.get("isWorkflowMode") != null){
			isWorkFlowMode=(Boolean)prop.get("isWorkflowMode");
			if(isWorkFlowMode){
				isExclChildOU = WFRequesterUtil.isExcludeChildOu((String)prop.get("domainName"), (Long)prop.get("loginId"));
			}
		}

		ArrayList valueList  = (ArrayList) valuesList.get(ldapName);
		ArrayList valueList2 = (ArrayList) valuesList.get(primaryGroupldapName);

		// Nothing is produced when the primary group attribute is absent from valuesList, even if
		// member-of values are present.
		if(valueList2 != null)
		{
			String defaultNamingContext = DomainUtil.getDefaultNamingContext((String)prop.get("domainName"));

			ArrayList groupList = UserMgmtUtil.getGroupList((Long)prop.get("loginId"), defaultNamingContext);

			ArrayList<FcOption> adList = new ArrayList<FcOption>();

			ArrayList adDNList = new ArrayList();
			if(valueList != null)
			{
				// Cloned so that removing matched DNs below does not change the caller's
				// valuesList.
				adDNList=(ArrayList)valueList.clone();
			}

			String primaryGroupRID = null;
			// Only the first value is used as the primary group RID.
			primaryGroupRID  = (String) valueList2.get(0);
			Properties primaryGroupProps = UserMgmtUtil.getPropertiesfromRID(primaryGroupRID, groupList,defaultNamingContext);


			// The resolved primary group goes first and is selected; its DN is removed from
			// adDNList so it is not added again as a plain member.
			if(primaryGroupProps!=null)
			{
				FcOption primaryGroupOption = new FcOption((String) primaryGroupProps.get("Distinguished_Name"),(String) primaryGroupProps.get("Display_Name"),true);
				
				try {
					this.groupTypeObj.put((String) primaryGroupProps.get("Distinguished_Name"), GroupHandler.getGroupType((String) primaryGroupProps.get("Distinguished_Name")));
					this.guidObj.put((String) primaryGroupProps.get("Distinguished_Name"), GroupHandler.getGUID((String) primaryGroupProps.get("Distinguished_Name")));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(adDNList.contains((String) primaryGroupProps.get("Distinguished_Name"))){
					adDNList.remove((String) primaryGroupProps.get("Distinguished_Name"));
				}

				adList.add(primaryGroupOption);
			}else if(primaryGroupProps==null&&isCopiedObject){
				FcOption defaultGrp = FcLayoutUtil.getDefaultGroupOption((Long)prop.get("templateCategoryId"), (String) prop.get("domainName"), CommonUtil.ADMIN_LOGIN_ID);
				adList.add(defaultGrp);
			}
			String [] columns = new String[]{"OBJECT_GUID","DISTINGUISHED_NAME","GROUP_NAME","GROUP_TYPE","GROUP_SCOPE","GROUPTYPE"};
			if(valueList !=null){
				// A non-empty precomputed groupDetailsTable is reused as is. It may hold groups
				// outside this object's list, so each entry is filtered against adDNList below.
				Hashtable authorizedGroupList = (Hashtable) prop.get("groupDetailsTable");
				if(authorizedGroupList == null || authorizedGroupList.isEmpty())
				{
					logg.log(Level.INFO,"Using IN query in memberOf component");
					authorizedGroupList = GroupHandler.getGroupsPropFromDN((String)prop.get("domainName"), (Long) prop.get("loginId"),adDNList,scope,columns,isWorkFlowMode,isExclChildOU);
				}

				Iterator iter = authorizedGroupList.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String)iter.next();
					Properties properties= (Properties) authorizedGroupList.get(key);
					String objectGUID=properties.getProperty("OBJECT_GUID");
					String groupType1 = String.valueOf(properties.get("GROUPTYPE"));
					// The DN match is case-sensitive; matched DNs leave adDNList, so whatever is
					// left afterwards is unresolved.
					if(adDNList.contains((String)properties.get("DISTINGUISHED_NAME")))
					{
						FcOption fcOption = new FcOption((String)properties.get("DISTINGUISHED_NAME"), (String)properties.get("GROUP_NAME"), false);
						adDNList.remove(fcOption.getValue());

						try {
							this.groupTypeObj.put((String)properties.get("DISTINGUISHED_NAME"), groupType1);							
							this.guidObj.put((String)properties.get("DISTINGUISHED_NAME"), objectGUID);
						} catch (Exception e) {
							e.printStackTrace();
						}
						adList.add(fcOption);
					}
				}
				// Leftover DNs are added with group type "-1", a single-space GUID and a name
				// taken from the DN. In a copy flow, DNs reported as unauthorized are dropped
				// instead.
				if(!adDNList.isEmpty())
				{		
					ArrayList<String>unAuthGrpLst = new ArrayList<String>();
					if (isCopiedObject){
						unAuthGrpLst=GroupHandler.getUnAuthorisedGroups((String)prop.get("domainName"), (Long) prop.get("loginId"),adDNList,scope,isWorkFlowMode,isExclChildOU);
					}
					for(Iterator itr=adDNList.iterator();itr.hasNext();){
						String distinguishedName = (String) itr.next();
						if (unAuthGrpLst.contains(distinguishedName)){
							continue;
						}
						try
						{
							this.groupTypeObj.put(distinguishedName, "-1");
							this.guidObj.put(distinguishedName, " ");
						
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						FcOption fcOption = new FcOption(distinguishedName,StrUtil.getNameFromDN(distinguishedName),false);
						adList.add(fcOption);
					}
				}
			}
			FcLayoutField adField = fcLayoutField.clone();
			((FcMemberOfWithPG)adField.getIComponent()).setFcOptionList(adList);
			adDataContainer.put(adField.getFieldId(),adField);

			// Merges the AD value with the template. Example: AD [P(selected), X], template
			// [Y(selected), Z] and default group D gives [P, X, Y, Z] with Y selected, because Y
			// differs from both P and D. A template whose primary is D, or which holds only the
			// default group, keeps P as primary.
			if(showADValue){
				String AdPrimaryGroupDN = "";
				String TemplatePrimaryGroupDN = "";
				ArrayList<FcOption> adFieldValues = ((FcMemberOfWithPG)adField.getIComponent()).getFcOptionList();
				ArrayList<FcOption> AdAndTemplateValuesList = new ArrayList<FcOption>();
				// Copies the options, so later changes to the selected flags do not alter the
				// options stored in adField.
				for (FcOption fcOption : adFieldValues) {
					FcOption newOption =  new FcOption(fcOption.getValue(),fcOption.getLabel(),fcOption.getIsSelected());
					AdAndTemplateValuesList.add(newOption);
				}
				ArrayList<String> AdAndTemplateValuesListDNs = new ArrayList<String>();
				for (FcOption tmpOption : AdAndTemplateValuesList) {
					AdAndTemplateValuesListDNs.add(tmpOption.getValue());
					if(tmpOption.getIsSelected())
					{
						AdPrimaryGroupDN = tmpOption.getValue();
					}
				}
				if(!this.hasDefaultGroupOnly((String)prop.get("domainName"), (Long)prop.get("loginId"))){
					for (FcOption tmpOption : this.fcOptionList) {
						if(tmpOption.getIsSelected())
						{
							TemplatePrimaryGroupDN = tmpOption.getValue();
						}
						
						if(!AdAndTemplateValuesListDNs.contains(tmpOption.getValue()))
						{
							// Template groups missing from the AD value are appended as
							// non-primary; the primary choice is made afterwards.
							AdAndTemplateValuesList.add(new FcOption(tmpOption.getValue(), tmpOption.getLabel(), false));
							AdAndTemplateValuesListDNs.add(tmpOption.getValue());
						}
					}
					if(!AdPrimaryGroupDN.equalsIgnoreCase(TemplatePrimaryGroupDN)){
						String defaultGroupDNValue= FcLayoutUtil.getDefaultGroupOption(templateCategoryId, (String)prop.get("domainName"), (Long)prop.get("loginId")).getValue();
						if(!TemplatePrimaryGroupDN.equalsIgnoreCase(defaultGroupDNValue) && !"".equals(TemplatePrimaryGroupDN)){
							for (FcOption tmpOption : AdAndTemplateValuesList) {
								if(TemplatePrimaryGroupDN.equalsIgnoreCase(tmpOption.getValue()))
								{
									tmpOption.setIsSelected(true);
								}
								else
								{
									tmpOption.setIsSelected(false);
								}
							}
						}
					}
				}
				this.setFcOptionList(AdAndTemplateValuesList);
			}
		}
	}
	
	/**
	 * Loads the rule value from the first fieldValues entry: its multipleInput becomes the new
	 * list, and an appendValue marker with value "true" turns on appending. With appending, only
	 * new options whose DN lacks a type or GUID entry are added to the previous list. Options
	 * lacking either entry are sent to fillTypeAndGuidObj, and the entry's value then picks the
	 * primary group.
	 */
	public void fillMgmtRuleValue(JSONObject valueObj){
		try {
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				ArrayList <FcOption> fcOptionList_old=new ArrayList<FcOption>();
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				fcOptionList_old=this.fcOptionList;
				this.fcOptionList = new ArrayList<FcOption>();
				appendValue=false;
				// When the input is not multiple, the list stays empty.
				if(admpInput.getIsMultiple()){
					this.fcOptionList = admpInput.getMultipleInput();
				}
				ArrayList dnList = new ArrayList();
				setAppendValue(false);
				for (FcOption temp : fcOptionList) {
					if(temp.getLabel().equalsIgnoreCase("appendValue") && temp.getValue().equalsIgnoreCase("true")){
						this.setAppendValue(true);
					}
					if((this.groupTypeObj.has(temp.getValue()) && this.guidObj.has(temp.getValue())) ||temp.getLabel().equalsIgnoreCase("appendValue") ){
						continue;
					}
					dnList.add(temp.getValue());
					fcOptionList_old.add(temp);
				}
				if(appendValue==true)
				{
					this.fcOptionList=fcOptionList_old;
				}
				fillTypeAndGuidObj(dnList);
				// The primary group is the option whose DN equals the input's value, ignoring
				// case; every other option is cleared.
				for (FcOption temp : fcOptionList) {
					if(admpInput.getValue().equalsIgnoreCase(temp.getValue())){
						temp.setIsSelected(true);
					}else{
						temp.setIsSelected(false);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Packs the whole list, including any appendValue marker, into one multiple-valued AdmpInput
	 * whose value is the last selected DN. The option objects are shared, not copied.
	 */
	public ArrayList<AdmpInput> getAdmpInputList(){
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		
		try {
			AdmpInput admpInput = new AdmpInput();
			ArrayList<FcOption> multipleInputList = new ArrayList<FcOption>();
			admpInput.setIsMultiple(true);

			for (FcOption option : fcOptionList) {
				if(option.getIsSelected()){
					admpInput.setValue(option.getValue());
				}
				
				multipleInputList.add(option);
			}
			admpInput.setMultipleInput(multipleInputList);
			admpInputList.add(admpInput);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return admpInputList;
	}
	
	/**
	 * Tests this value against the rule's stored list. MATCH_CRITERIA_IS uses isEquals, which also
	 * strips appendValue options from this component's list. CONTAINS needs every non-empty stored
	 * DN to be present, ignoring case. Criterion 9 needs none of them present. Any other
	 * criterion, a missing fieldValues key or an error returns false.
	 */
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId){

		try {

			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				ArrayList<FcOption> dbList = admpInput.getMultipleInput(); 

				if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
					if(isEquals(dbList,fcOptionList)){
						return true;
					}else{
						return false;
					}
				}else if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS){
					boolean isAvailable;
					for (int i = 0; i < dbList.size(); i++) {						
						isAvailable=false;
						FcOption dbValueObj = dbList.get(i);
						String dbValue = dbValueObj.getValue();
						// Stored entries with an empty DN are skipped, so a stored list of only
						// empty DNs satisfies both CONTAINS and criterion 9.
						if(dbValue.length()<1 || dbValue.equalsIgnoreCase("")){
							continue;
						}
						for(int j=0;j<fcOptionList.size();j++){
							FcOption option=fcOptionList.get(j);
							if(option.getValue().equalsIgnoreCase(dbValue)){
								isAvailable=true;
								break;
							}
						}
						if(!isAvailable)
							return false;
					}
					return true;
				}else if(matchCriteriaId == 9){
					boolean isAvailable;
					for (int i = 0; i < dbList.size(); i++) {						
						isAvailable=false;
						FcOption dbValueObj = dbList.get(i);
						String dbValue = dbValueObj.getValue();
						if(dbValue.length()<1 || dbValue.equalsIgnoreCase(""))
							continue;
						for(int j=0;j<fcOptionList.size();j++){
							FcOption option=fcOptionList.get(j);
							if(option.getValue().equalsIgnoreCase(dbValue)){
								isAvailable=true;
								break;
							}
						}
						if(isAvailable)
							return false;
					}
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * This method can be over ridden in the case of multiple values 
	 * @param rb
	 * @return
	 */
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {


		String commaSeparatedValue="";
		String primaryGroupName = "";

		for (int i = 0; i < fcOptionList.size(); i++) {
			FcOption fcOption =  fcOptionList.get(i);
			if(fcOption.getLabel().equalsIgnoreCase("appendValue")){
            	continue;
            }else{
    			// The empty-string check stops a leading separator when the first option was a
    			// skipped marker.
    			if(i != 0 && !commaSeparatedValue.equalsIgnoreCase("")){
    				commaSeparatedValue = commaSeparatedValue + ", ";			
    			}
    			commaSeparatedValue=commaSeparatedValue+EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
    			
    			if(fcOption.getIsSelected()){
    				primaryGroupName=EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
    			}
            }
		}

		String returnValue = "<strong>" + rb.getString("admp.mgmt.fc_layout.component_text.primary_group") + "</strong> "+primaryGroupName+"<br>";
		returnValue = returnValue + "<strong>"+ rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_member_of") + "</strong> "+commaSeparatedValue;
		return returnValue;
	}
	
	/**
	 * This method can be over ridden in the case of multiple values 
	 * @param rb
	 * @return
	 */
	public String getRuleFieldListDisplayValueWithAppend(AdventNetResourceBundle rb,boolean canAddHelpTxt) {

		String commaSeparatedValue="";
		String primaryGroupName = "";
		int count=0;
		for (int i = 0; i < fcOptionList.size(); i++) {
			FcOption fcOption =  fcOptionList.get(i);
			if(fcOption.getLabel().equalsIgnoreCase("appendValue")){
            	continue;
            }else{
    			if(i != 0 && !commaSeparatedValue.equalsIgnoreCase("")){
    				commaSeparatedValue = commaSeparatedValue + ", ";			
    			}
    			commaSeparatedValue=commaSeparatedValue+EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
    			
    			if(fcOption.getIsSelected()){
    				primaryGroupName=EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
    			}
    			count++;
            }
		}
			
		

		String returnValue = "<strong>" + rb.getString("admp.mgmt.fc_layout.component_text.primary_group") + "</strong> "+primaryGroupName+"<br>";
		returnValue = returnValue + "<strong>"+ rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_member_of") + "</strong> "+commaSeparatedValue;
		returnValue=returnValue+"<br><strong>"+rb.getString("admp.mgmt.user_mgmt.csv_mod_users.append_values") + " : </strong>" + appendValue;
		return returnValue;
	}
	
	/**
	 * This method can be over ridden in the case of multiple values. This returns the value seperated 
	 * by ";" which is used for generating DN for the fields .
	 * @return String with DNs seperated by ";"
	 */
	public String getRuleFieldListDistinguishedNameValue(){

		String dnList="";
		for (FcOption temp : fcOptionList) {
			if(temp.getValue() != null){
				if(!temp.getLabel().equalsIgnoreCase("appendValue"))
				{dnList=dnList+temp.getValue()+";";}
			}
			if(temp.getLabel().equalsIgnoreCase("appendValue") && temp.getValue().equalsIgnoreCase("true")){
				appendValue=true;
			}
			if(temp.getIsSelected()){
				primaryGroupDN=temp.getValue();
			}
		}
		return dnList;
	}
	
	/**
	 * Returns the text displayed when no group is added.
	 * @param rb
	 * @param canAddHelpTxt
	 * @return
	 */
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
		// The help text, when asked for, is appended after three spaces.
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_group_added");

		if(canAddHelpTxt){
			returnValue = returnValue + "   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}

		return returnValue;
	}
	
	
	public boolean hasDefaultGroupOnly(String domainName,Long loginId) {
		
		// True only for exactly one option whose DN equals this category's default group, ignoring
		// case; an empty list or more than one option gives false.
		if(this.fcOptionList.size() == 1){
			FcOption availableFcOption = fcOptionList.get(0);
			FcOption defaultFcOption = FcLayoutUtil.getDefaultGroupOption(this.templateCategoryId, domainName,loginId);
			
			if(availableFcOption.getValue().equalsIgnoreCase(defaultFcOption.getValue())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same test, using the default group option precomputed in dpValues under
	 * "defaultGroupOption".
	 */
	public boolean hasDefaultGroupOnly(Hashtable dpValues){
		if(this.fcOptionList.size() == 1){
			FcOption availableFcOption = fcOptionList.get(0);
			FcOption defaultFcOption=(FcOption)dpValues.get("defaultGroupOption");
			if(availableFcOption.getValue().equalsIgnoreCase(defaultFcOption.getValue())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sets the add and remove buttons for this field.
	 * 
	 */
	public void setAddRemBtn(HashSet actionIds,Long templateCategoryId){
		// After the superclass sets the buttons, each template category that needs certain action
		// ids clears primary group permission when they are missing. User creation and both
		// mailbox kinds need the primary group and add group ids, user and computer modification
		// need the primary group id, and computer creation needs the add group id. This method
		// only revokes and never grants.
		super.setAddRemBtn(actionIds, templateCategoryId);
		if(templateCategoryId == FcExecuteActionConstants.userCreationTemplateCategoryId ){
			if(!(actionIds.contains(FcExecuteActionConstants.userCreationPrimGrpActionId) && actionIds.contains(FcExecuteActionConstants.userCreationAddGrpActionId))){
				this.isSetPGAuthorized = false;
			}
		}
		
		if(templateCategoryId == FcExecuteActionConstants.userModificationTemplateCategoryId){
			if(!(actionIds.contains(FcExecuteActionConstants.userModificationPrimGrpActionId))){
				this.isSetPGAuthorized = false;
			}
		}
		
		if(templateCategoryId == FcExecuteActionConstants.computerCreationTemplateCategoryId){
			if(!(actionIds.contains(FcExecuteActionConstants.computerCreationAddGrpActionId))){
				this.isSetPGAuthorized = false;
			}
		}
				
		if(templateCategoryId == FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId || templateCategoryId == FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId){
			if(!(actionIds.contains(FcExecuteActionConstants.sharedMailBoxCreationPrimGrpActionId) && actionIds.contains(FcExecuteActionConstants.sharedMailBoxCreationAddGrpActionId))){
				this.isSetPGAuthorized = false;
			}
		}
		
		if(templateCategoryId == FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId){
			if(!(actionIds.contains(FcExecuteActionConstants.linkedMailBoxCreationPrimGrpActionId) && actionIds.contains(FcExecuteActionConstants.linkedMailBoxCreationAddGrpActionId))){
				this.isSetPGAuthorized = false;
			}
		}
		
		if(templateCategoryId == FcExecuteActionConstants.computerModificationTemplateCategoryId){
			if(!(actionIds.contains(FcExecuteActionConstants.computerModificationPrimGrpActionId))){
				this.isSetPGAuthorized = false;
			}
		}
	}
	
	public void setAddRemBtn(JSONObject authorizationDetails) {
		
		try {
			// OU-based equivalent of the action-list overload: each required action must be
			// authorized on the given OU, otherwise primary group permission is cleared.
			super.setAddRemBtn(authorizationDetails);
			
			ADMPAuthObject authObject = (ADMPAuthObject)authorizationDetails.get("authObject");
			String ouDN = (String)authorizationDetails.get("ouDN");
			String domainName = (String)authorizationDetails.get("domainName");			
			// getLong throws when the category is absent; the catch then leaves the flags as the
			// superclass call set them.
			Long templateCategoryId = authorizationDetails.getLong("templateCategoryId");
			boolean isOU=true;
		
			if(templateCategoryId == FcExecuteActionConstants.userCreationTemplateCategoryId ){
				if(!(HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.userCreationPrimGrpActionId, authObject, isOU) && HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.userCreationAddGrpActionId, authObject, isOU ))){
					this.isSetPGAuthorized = false;
				}
			}
			
			if(templateCategoryId == FcExecuteActionConstants.userModificationTemplateCategoryId){
				if(!(HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.userModificationPrimGrpActionId, authObject, isOU))){
					this.isSetPGAuthorized = false;
				}
			}
			
			if(templateCategoryId == FcExecuteActionConstants.computerCreationTemplateCategoryId){
				if(!(HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.computerCreationAddGrpActionId, authObject, isOU))){
					this.isSetPGAuthorized = false;
				}
			}
					
			if(templateCategoryId == FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId || templateCategoryId == FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId){
				if(!(HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.sharedMailBoxCreationPrimGrpActionId, authObject, isOU) && HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.sharedMailBoxCreationAddGrpActionId, authObject, isOU))){
					this.isSetPGAuthorized = false;
				}
			}
			
			if(templateCategoryId == FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId){
				if(!(HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.linkedMailBoxCreationPrimGrpActionId, authObject, isOU) && HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.linkedMailBoxCreationAddGrpActionId, authObject, isOU))){
					this.isSetPGAuthorized = false;
				}
			}
			
			if(templateCategoryId == FcExecuteActionConstants.computerModificationTemplateCategoryId){
				if(!(HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.computerModificationPrimGrpActionId, authObject, isOU))){
					this.isSetPGAuthorized = false;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes values from this from that if that field is supplied by ADSM
	 * which helps in not overwriting the values which are supplied by ADSM.
	 * @param removeFieldComponent
	 */
	public void removeValues(IComponent removeFieldComponent){
		// The argument must be an FcMemberOf; the primary group is never removed.
		removeMemberOf((FcMemberOf) removeFieldComponent);
	}
	
	public void removeMemberOf(FcMemberOf removeMemField){
		try{
			ArrayList<FcOption> thisValue = this.getFcOptionList();
			
			// Remove-all mode drops every non-primary option and every appendValue marker, along
			// with their type and GUID entries. Example: [A(selected), B, C] becomes [A].
			if(removeMemField.getIsRemoveAllGroups()){
				for (int i = 0; i < thisValue.size(); i++) {
					FcOption option = thisValue.get(i);
					if(option.getLabel().equalsIgnoreCase("appendValue") || !option.getIsSelected()){
						thisValue.remove(i);
						this.groupTypeObj.remove(option.getValue());
						this.guidObj.remove(option.getValue());
						// Steps back so that the option shifted into index i is not skipped.
						i--;					
					}
				}
			}else{
				ArrayList<FcOption> remValue = removeMemField.getFcOptionList();

				for (FcOption remValueObj : remValue) {
					// Listed groups are removed unless they are the primary group. Example:
					// removing [A, C] from [A(selected), B, C] leaves [A, B]. The map entries are
					// removed using the DN as listed.
					int removeIndex = containsAndGetIndex(thisValue,remValueObj);
					if(removeIndex != -1){
						if(!(thisValue.get(removeIndex)).getIsSelected()){
							thisValue.remove(removeIndex);
							this.groupTypeObj.remove(remValueObj.getValue());
							this.guidObj.remove(remValueObj.getValue());
						}
					}
				}			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setIsMemberOfAuthorized(boolean isMemberOfAuthorized) {
		this.isMemberOfAuthorized = isMemberOfAuthorized;
	}

	/**
	 * @return the isMemberOfAuthorized
	 */
	public boolean getIsMemberOfAuthorized() {
		return isMemberOfAuthorized;
	}

	/**
	 * @param isSetPGAuthorized the isSetPGAuthorized to set
	 */
	public void setIsSetPGAuthorized(boolean isSetPGAuthorized) {
		this.isSetPGAuthorized = isSetPGAuthorized;
	}

	/**
	 * @return the isSetPGAuthorized
	 */
	public boolean getIsSetPGAuthorized() {
		return isSetPGAuthorized;
	}

	/**
	 * @devdoc The appendValue property will be true if the mapper's Append Value checkbox is selected.
	 */
	public boolean getAppendValue() {
		return super.getAppendValue();
	}

	/**
	 * @devdoc The appendValue property will be true if the mapper's Append Value checkbox is selected.
	 * @param value
	 */
	public void setAppendValue(boolean value) {
		super.setAppendValue(value);
	}
	
	/**
	 * Turns one CSV cell into rule JSON: the values become options, the first marked primary, with
	 * labels taken from the DNs, followed by an appendValue marker carrying the flag from
	 * supportedProps. The top-level value is the first DN. Example: a cell split into A and B
	 * gives options A(selected), B and the marker, with value A. Selection flags are stored as
	 * strings.
	 */
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps ) throws Exception{
		
		JSONObject fieldValuesObj = new JSONObject();
		
		int lineNo = (Integer) supportedProps.get("lineNo");
		AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
		boolean appendValue = Boolean.parseBoolean((String) supportedProps.get("appendValue"));
		ArrayList<String> aL = FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
		JSONArray multipleInput = new JSONArray();
		JSONObject multipleInputobj = new JSONObject();
		Boolean isValueSelected = true;
		for (String value : aL) {
			multipleInputobj = new JSONObject();
			multipleInputobj.put("value",value);
			String label = StrUtil.getNameFromDN(value);
			multipleInputobj.put("label",label);
			if(isValueSelected){
				multipleInputobj.put("isSelected","true");
				isValueSelected=false;
			}else{
				multipleInputobj.put("isSelected","false");
			}
			multipleInput.put(multipleInputobj);
		}
		multipleInputobj = new JSONObject();
		multipleInputobj.put("value",appendValue);
		multipleInputobj.put("label","appendValue");
		multipleInputobj.put("isSelected","false");
		multipleInput.put(multipleInputobj);
		fieldValuesObj.put("isMultiple", "true");
		fieldValuesObj.put("value",aL.get(0).trim());
		fieldValuesObj.put("multipleInput",multipleInput);
		fieldValuesObj.put("name","");
		return fieldValuesObj;
	}
	
	/**
	 * @param fieldValues
	 * @param supportedProps
	 */
	public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps){
		// Reverses fillRuleValuesFormCSV: the primary group comes first, then the other DNs except
		// the marker, joined by ";". Example: value A with options A, B and a marker "true" builds
		// "A;B;", trims it to "A;B" and returns appendValue "true". The primary group comparison
		// here is case-sensitive.
		Properties fieldProp = new Properties();
		String val="";
		JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
		JSONArray multipleInput = (JSONArray) fieldValueJson.get("multipleInput");
		String appendValue="";
		String primaryGroup = (String) fieldValueJson.get("value");
		val=val+primaryGroup;
		if(!primaryGroup.equalsIgnoreCase("")){
				val=val+";";
		}
		for(Object multiInp : multipleInput){
			JSONObject multipleInputJson = (JSONObject) multiInp;
			if(((String)multipleInputJson.get("label")).equals("appendValue")){
				appendValue = String.valueOf(multipleInputJson.get("value"));
				continue;
			}
			else if(!primaryGroup.equals((String)multipleInputJson.get("value"))){
			val=val+(String) multipleInputJson.get("value")+";";
			}
		}
		// Drops the trailing ";"; a list with no DNs stays empty and is not cut.
		if(!val.trim().equalsIgnoreCase("")){ 
		val=val.substring(0, val.length() - 1);
		}
		fieldProp.put("value", val);
		// A missing marker defaults appendValue to "false".
		if(appendValue.equals("")){
			fieldProp.put("appendValue", "false");
		}else{
			fieldProp.put("appendValue", appendValue);
		}
		// Decodes URL escapes using the single-argument URLDecoder overload, which relies on the
		// platform default charset, then collapses each doubled backslash into one.
		fieldProp.put("value", URLDecoder.decode((String) fieldProp.get("value")).replaceAll("\\\\\\\\","\\\\"));
		return fieldProp;
	}
}
