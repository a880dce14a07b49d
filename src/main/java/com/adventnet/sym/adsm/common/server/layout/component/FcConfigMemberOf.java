/*
 * Holds the configuration of a group-membership field: it loads its settings from a persisted
 * layout table or from its own JSON form, merges user and template values, resolves current
 * memberships from directory data and writes the selected groups back as rows. Each option stores
 * a distinguished name (DN) as its value and a group name as its label. guidObj and groupTypeObj
 * are JSON maps keyed by that same DN, and addRow and mergeADValues look up both for every option,
 * so the maps must hold those keys first. isRemoveExistingGroup decides whether directory
 * memberships replace the configured groups or are appended to them. Rule values travel as option
 * lists in which an extra option labeled "appendValue" carries the append flag.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcConfigMemberOf extends FcMemberOf{

	
	/**
	 * When true, clearExistingADData reports that existing memberships are cleared, and directory
	 * values are not appended unless configProps overrides it.
	 */
	boolean isRemoveExistingGroup	=	false;	

	/**
	 * Read back by isUserChangedValue: when the client-bound field has it set, no user change is
	 * ever reported.
	 */
	private boolean isBuiltInGroup	=	false;
	
	
	public void init(FcLayoutField fcLayoutField) {
		// An empty JSON object sends the two-argument overload down its database-lookup branch.
		this.init(fcLayoutField, new JSONObject());
	}

	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject){
		try{
			super.init(fcLayoutField,  fcComponentJsonObject);
			// An empty JSON object means there is no serialized state, so only the remove flag is
			// read from the first layout-table row with this field id, and every other flag keeps
			// its default. In the JSON branch, getBoolean throws when a key is missing, so the
			// catch skips every assignment after it.
			if(fcComponentJsonObject.length()==0){
	    		Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Object) fcLayoutField.getLayoutFieldId(), 0);								
    			DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
    			if(!dataObject.isEmpty()){
    				Row r = dataObject.getFirstRow(layoutDatatableName);
    				this.isRemoveExistingGroup = (Boolean) r.get("IS_REMOVE_EXISTING_GROUP");					
    			}
    		}
			else {
    			this.isRemoveExistingGroup		= 	fcComponentJsonObject.getBoolean("isRemoveExistingGroup");
    			this.isBuiltInGroup				=	fcComponentJsonObject.getBoolean("isBuiltInGroup");
    			this.showAddBtn					= 	fcComponentJsonObject.getBoolean("showAddBtn");
    			this.showRemBtn					=	fcComponentJsonObject.getBoolean("showRemBtn");
    			// Both maps are stored as JSON text (see serializeToJSONObject), so they are
    			// parsed again here.
    			this.guidObj					=	new JSONObject(fcComponentJsonObject.getString("guidJSON"));
    			if(fcComponentJsonObject.has("GroupTypeJSON")){
    				this.groupTypeObj			=	new JSONObject(fcComponentJsonObject.getString("GroupTypeJSON"));
    			}			
    			if(fcComponentJsonObject.has("userModifiedInUI")){
    				this.userModifiedInUI			=	fcComponentJsonObject.getBoolean("userModifiedInUI");
    			}
    			
    		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject){
		// Works like the other init but reads from an already loaded DataObject instead of
		// querying the persistence layer.
		super.init(dataObject, fcLayoutField,  fcComponentJsonObject);
		
		try{
			if(fcComponentJsonObject.length()==0){
	    		Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Object) fcLayoutField.getLayoutFieldId(), 0);						
				if(dataObject!=null) {
	    			Row r = dataObject.getRow(layoutDatatableName, cri);
	    			if(r!=null) {
	    				this.isRemoveExistingGroup = (Boolean) r.get("IS_REMOVE_EXISTING_GROUP");					
	    			}
	    		}
				else {
					// With no DataObject the remove flag stays unchanged; the exception is thrown
					// and caught here only to print a stack trace, and init returns normally.
					try {
						throw new Exception("FcConfigMemberOfWith -- Exception in init with DataObject");
					}						
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}			
    		}
			else 
			{
    			this.isRemoveExistingGroup		= 	fcComponentJsonObject.getBoolean("isRemoveExistingGroup");
    			this.isBuiltInGroup				=	fcComponentJsonObject.getBoolean("isBuiltInGroup");
    			this.showAddBtn					= 	fcComponentJsonObject.getBoolean("showAddBtn");
    			this.showRemBtn					=	fcComponentJsonObject.getBoolean("showRemBtn");
    			this.guidObj					=	new JSONObject(fcComponentJsonObject.getString("guidJSON"));
    			if(fcComponentJsonObject.has("GroupTypeJSON")){
    				this.groupTypeObj			=	new JSONObject(fcComponentJsonObject.getString("GroupTypeJSON"));
    			}			
    			if(fcComponentJsonObject.has("userModifiedInUI")){
    				this.userModifiedInUI			=	fcComponentJsonObject.getBoolean("userModifiedInUI");
    			}
    			
    		}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void applyTemplate(FcLayoutField userDataField) {
		// Only a user field with component id 72 is copied. The user's options, both maps,
		// unauthorized groups, out-of-scope groups and built-in flag replace the template's, while
		// isRemoveExistingGroup stays as the template set it.
		Long componentId	=	userDataField.getComponentId();
		// 72: component id of the member-of group selection
		if(componentId.intValue() == 72) {
			FcConfigMemberOf userC	=	(FcConfigMemberOf) userDataField.getIComponent();
			ArrayList<FcOption> userValue	=	userC.getFcOptionList();
			logg.log(Level.INFO, " User Value updated over the template value for Member Of Selection ");
			this.guidObj			=	userC.getGuidObj();
			this.groupTypeObj		=	userC.getGroupTypeObj();
			this.unauthorizedGroups	=	userC.getUnAuthorisedGroups();
			this.setFcOptionList(userValue);
			this.setIsBuiltInGroup(userC.getIsBuiltInGroup());
			this.outOfScopeGroups  =  userC.getOutOfScopeGroups();
		}
	}
	
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj)throws DataAccessException {
		try {
			// With removal on and nothing selected, one row with an empty value and label is still
			// stored so that the remove flag is persisted. With removal off and an empty list, no
			// row is written.
			if(isRemoveExistingGroup && fcOptionList.size() == 0 ) {
				Row r	=	new Row(layoutDatatableName);
				r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
				r.set("VALUE", "");
				r.set("LABEL", "");
				r.set("IS_REMOVE_EXISTING_GROUP", this.isRemoveExistingGroup);
				dataObj.addRow(r);
			}
			else {
				for(int i=0; i<fcOptionList.size(); i++) {
					Row r	=	new Row(layoutDatatableName);
					r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
					FcOption option	=	fcOptionList.get(i);
					r.set("VALUE", option.getValue());	
					r.set("LABEL",option.getLabel());
					// getInt also accepts numeric strings such as the "-1" set in setValuesFromAD.
					// A DN missing from either map throws here; rows added before it stay in
					// dataObj and the loop stops.
					int groupType	=	this.groupTypeObj.getInt(option.getValue());
					r.set("OBJECT_GUID", this.guidObj.getString(option.getValue()));
					r.set("GROUPTYPE", groupType);
					r.set("IS_REMOVE_EXISTING_GROUP", this.isRemoveExistingGroup);
					dataObj.addRow(r);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField,FcFormDataContainer adDataContainer,Properties valuesList, Properties prop, boolean showADValue) {
		// A null configProps means the template's remove flag alone decides whether directory
		// values are appended.
		setValuesFromAD(fcLayoutField, adDataContainer, valuesList, prop,showADValue, null);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField,FcFormDataContainer adDataContainer,Properties valuesList, Properties prop, boolean showADValue, Properties configProps) {
		try{
			// prop must contain isBuiltInGroup; a null would fail to unbox in setIsBuiltInGroup,
			// and the catch would end the method.
			Boolean isBuiltInGroup		=	(Boolean) prop.get("isBuiltInGroup");
			this.setIsBuiltInGroup(isBuiltInGroup);	

			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			FcAttributes fcAttribute = fcAttributesList.get(0);
			String scope	=	this.getScope(fcLayoutField);
			String ldapName = fcAttribute.getAttribLdapName();
			
			// Directory values for the field's first attribute are looked up under its LDAP name;
			// without them only the built-in flag is updated.
			ArrayList valueList = (ArrayList) valuesList.get(ldapName);
			// By default directory values are appended unless removal is configured;
			// overrideTemplateConfig replaces that choice with the appendValues entry, and both
			// must be non-null Booleans when present.
			boolean appendToAD	=	!isRemoveExistingGroup;
			
			if(configProps != null) {
				boolean overrideTemplateConfig	=	(Boolean) configProps.get("overrideTemplateConfig");
				if(overrideTemplateConfig) {
					appendToAD	=	(Boolean) configProps.get("appendValues");
				}
			}
			
			boolean isCopiedObject	=	false;
			if(prop.get("isCopyExecuteFlow") != null) {
				isCopiedObject		=	(Boolean) prop.get("isCopyExecuteFlow");
			}
	
			if(valueList != null) {
				// The copy lets matched DNs be removed below without changing the list held in
				// valuesList.
				ArrayList adDNList	=	(ArrayList)valueList.clone();
				ArrayList<FcOption> adList		=	new ArrayList<FcOption>();
				
				Hashtable authorizedGroupList = (Hashtable)prop.get("groupDetailsTable");
				// A supplied groupDetailsTable is used as it is; otherwise group details are
				// queried for these DNs within the field's scope.
				if(authorizedGroupList == null || authorizedGroupList.isEmpty()){
					logg.log(Level.INFO,"Using IN query in memberOf component");
					String[] columns = {"OBJECT_GUID","DISTINGUISHED_NAME","GROUP_NAME", "GROUP_TYPE", "GROUP_SCOPE", "GROUPTYPE"};
					authorizedGroupList	=	GroupHandler.getGroupsPropFromDN((String)prop.get("domainName"),(Long)prop.get("loginId"),adDNList,scope,columns);			
				}
				
				// Each resolved group becomes an option labeled with its group name, and its GUID
				// and type are recorded under its DN; removing the DN leaves only the unresolved
				// DNs in adDNList.
				for (Iterator iter = authorizedGroupList.keySet().iterator(); iter.hasNext();) {
					String key				=		(String)iter.next();
					Properties properties	=		(Properties) authorizedGroupList.get(key);
					String objectGUID		= 		properties.getProperty("OBJECT_GUID");
					String groupType		=		String.valueOf(properties.get("GROUPTYPE"));
					groupTypeObj.put((String)properties.get("DISTINGUISHED_NAME"), groupType);
					guidObj.put((String)properties.get("DISTINGUISHED_NAME"), objectGUID);
					
					FcOption fcOption		=		new FcOption((String)properties.get("DISTINGUISHED_NAME"),(String)properties.get("GROUP_NAME"),false);
					// remove matches by exact, case-sensitive equals and drops only the first
					// occurrence.
					adDNList.remove(fcOption.getValue());
					adList.add(fcOption);			
				}
								
				// Unresolved DNs still become options, with type "-1" and a blank GUID. Only
				// during a copy flow are those that GroupHandler reports as unauthorised for this
				// login skipped.
				if(!adDNList.isEmpty()) {	
					ArrayList<String> unAuthGrpLst	=	new ArrayList<String>();
					if(isCopiedObject) {
						unAuthGrpLst	=	GroupHandler.getUnAuthorisedGroups((String)prop.get("domainName"),(Long)prop.get("loginId"),adDNList,scope);
					}
					
					Iterator itr			=	adDNList.iterator();
	
					while(itr.hasNext()) {					
						String distinguishedName	=	(String)itr.next();					
						if(unAuthGrpLst.contains(distinguishedName)){
							continue;
						}
						groupTypeObj.put(distinguishedName, "-1");
						guidObj.put(distinguishedName, " ");
						// label taken from the name part of the distinguished name
						FcOption fcOption		=		new FcOption(distinguishedName,StrUtil.getNameFromDN(distinguishedName));
						adList.add(fcOption);
					}	
				}	
				
				// The clone carries only the directory-side list and built-in flag, and it is
				// stored under the field id so that mergeADValues can read it later.
				FcLayoutField adField	=	fcLayoutField.clone();		
				((FcConfigMemberOf)adField.getIComponent()).setFcOptionList(adList);
				((FcConfigMemberOf)adField.getIComponent()).setIsBuiltInGroup(isBuiltInGroup);
				adDataContainer.put(adField.getFieldId(), adField);
				
				// The directory values come first, followed by this field's options whose DN is
				// not yet present, by exact match. Example: directory [A, B] and current [B, C]
				// give [A, B, C].
				if((appendToAD) && showADValue){
					ArrayList<FcOption> tmpList	=	(ArrayList<FcOption>)adList.clone();
					ArrayList<String> tmpListValues	=	new ArrayList<String>();
					for(FcOption tmpOption : tmpList) {
						tmpListValues.add(tmpOption.getValue());
					}
					
					for(FcOption tmpOption: this.fcOptionList) {
						if(!tmpListValues.contains(tmpOption.getValue())) {
							// Each added option is rebuilt from its value and label only.
							tmpList.add(new FcOption(tmpOption.getValue(),tmpOption.getLabel()));
							tmpListValues.add(tmpOption.getValue());
						}
					}
					
					this.setFcOptionList(tmpList);
				}				
			}		
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}	

	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField , boolean isModification) {
		setAttributesToAD(fcLayoutField, isModification, null);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void setAttributesToAD(FcLayoutField fcLayoutField , boolean isModification, Properties configProps) {
		// For a CSV import, an attribute that is among the CSV's LDAP names but not among the
		// selected ones is marked not to be updated. configProps must then hold both lists and
		// overrideTemplateConfig.
		super.setAttributesToAD(fcLayoutField, isModification);
		if(configProps != null) {
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			FcAttributes fcAttribute = fcAttributesList.get(0);
			String ldapName = fcAttribute.getAttribLdapName();			
			ArrayList<String> csvLdapNames	=	(ArrayList<String>)configProps.get("csvLdapNames");
			ArrayList<String> selectedLdapNames	=	(ArrayList<String>)configProps.get("selectedLdapNames");
			
			boolean overrideTemplateConfig	=	(Boolean)configProps.get("overrideTemplateConfig");
			
			if(csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)){
				dontUpdateAttributeInAD(fcAttribute);
			}
		}		
	}
	
	@SuppressWarnings("unchecked")
	public void fillMgmtRuleValue(JSONObject valueObj){
		try{
			// Only the first fieldValues entry is read; without the key, nothing changes.
			if(valueObj.has("fieldValues")){
				JSONArray valueArray		=	valueObj.getJSONArray("fieldValues");
				
				ArrayList<FcOption> fcOptionList_old = new ArrayList<FcOption>();
				JSONObject admpInputJsonObj =	valueArray.getJSONObject(0);
				AdmpInput admpInput			=	new AdmpInput(admpInputJsonObj);
				// This keeps a reference to the current list itself, so the new DNs appended to
				// fcOptionList_old below also grow that list.
				fcOptionList_old			=	fcOptionList;	
				fcOptionList				=	new ArrayList<FcOption>();
				appendValue					=	false;
				// A non-multiple input leaves the new list empty.
				if(admpInput.getIsMultiple()){
					fcOptionList		=	admpInput.getMultipleInput();	
				}
				ArrayList dnList  = new ArrayList();
				this.setAppendValue(false);
				for(FcOption temp : fcOptionList){
					if(temp.getLabel().equalsIgnoreCase("appendValue") && temp.getValue().equalsIgnoreCase("true")){
						this.setAppendValue(true);
					}
					// DNs already in both maps and the appendValue pseudo-option are skipped;
					// every other DN is queued for fillTypeAndGuidObj and added to the old list.
					if(groupTypeObj.has(temp.getValue()) && guidObj.has(temp.getValue())){
						
					}else if(temp.getLabel().equalsIgnoreCase("appendValue")){
						
					}
					else{
						dnList.add(temp.getValue());
						fcOptionList_old.add(temp);
					}
				}
				
				// With append on, the result is the previous options plus the input DNs that were
				// not in both maps. Example: old [A], input [A (known), B (new), appendValue=true]
				// gives [A, B]. Otherwise the input list is kept as given, pseudo-option included.
				if(appendValue)
					fcOptionList		=	fcOptionList_old;
				
				fillTypeAndGuidObj(dnList);
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public ArrayList<AdmpInput> getAdmpInputList(){
		// A single multiple-input entry wraps a new list holding the same option objects.
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try{
			AdmpInput admpInput = new AdmpInput();
			ArrayList<FcOption> multipleInputList = new ArrayList<FcOption>();
			admpInput.setIsMultiple(true);
			for(FcOption option : fcOptionList){
				multipleInputList.add(option);
			}
			admpInput.setMultipleInput(multipleInputList);
			admpInputList.add(admpInput);
		}catch(Exception e){
			e.printStackTrace();
		}
		return admpInputList;
	}
	
	@SuppressWarnings("unchecked")
	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId){
		try{			
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj =	valueArray.getJSONObject(0);
				AdmpInput admpInput			=	new AdmpInput(admpInputJsonObj);
				ArrayList<FcOption> dbList = admpInput.getMultipleInput();
				if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){								
					if(isEquals(dbList,fcOptionList))
						return true;
					else
						return false;					
				}else if((matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS)){
					for(int i=0;i<dbList.size();i++){			
						boolean isAvailable		=	false;
						FcOption dbValueObj		=	dbList.get(i);
						String dbValue			=	dbValueObj.getValue();	
						if(dbValue.length()>=1 && !dbValue.equalsIgnoreCase("")){
							for(int j=0;j<fcOptionList.size();j++){
								FcOption option = fcOptionList.get(j);
								if(option.getValue().equalsIgnoreCase(dbValue)){
									isAvailable		=	true;
									break;
								}
							}
							if(!isAvailable){
								return false;
							}
						}
					}
					return true;
				}
			}
			return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
		// An empty list shows the no-groups text. Otherwise labels are HTML-escaped after a
		// localized bold heading and the appendValue pseudo-option is skipped; the separator goes
		// before every option whose index is not 0.
		if(this.fcOptionList.size() == 0){
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}else{
			String commaSeparatedValue = "";
			for(int i=0;i<this.fcOptionList.size();i++){
				FcOption fcOption = this.fcOptionList.get(i);
				if(!fcOption.getLabel().equalsIgnoreCase("appendValue")){
					if(i !=0){
						commaSeparatedValue	+= ", ";
					}
					commaSeparatedValue += EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
				}
			}
			String returnValue = "<strong>"+rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_member_of")+"</strong> "+commaSeparatedValue;
			return returnValue;		
		}
	}
	
	@Override
	public String getRuleFieldListDisplayValueWithAppend(AdventNetResourceBundle rb, boolean canAddHelpTxt){
		// Differs from getRuleFieldListDisplayValue only in adding a separator after text already
		// exists and in showing the append flag on a second line.
		if(this.fcOptionList.size() == 0){
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}else{
			String commaSeparatedValue = "";
			for(int i=0;i<this.fcOptionList.size();i++){
				FcOption fcOption = this.fcOptionList.get(i);
				if(!fcOption.getLabel().equalsIgnoreCase("appendValue")){
					if(i !=0 && !commaSeparatedValue.equalsIgnoreCase("")){
						commaSeparatedValue	+= ", ";
					}
					commaSeparatedValue += EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
				}
			}
			String returnValue = "<strong>"+rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_member_of")+"</strong> "+commaSeparatedValue;
			returnValue += "<br><strong>"+rb.getString("admp.mgmt.user_mgmt.csv_mod_users.append_values")+" : </strong>"+appendValue;;
			return returnValue;		
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject serializeToJSONObject() {
	    
		JSONObject fcMultipleSelectionJsonObject = new JSONObject();
		
		try {
		
		// The base fields come first and this class adds its flags and both maps as JSON text,
		// using the keys that init's JSON branch reads back. If the base call throws, the empty
		// object created above is returned.
		fcMultipleSelectionJsonObject					= 	super.serializeToJSONObject();	
		fcMultipleSelectionJsonObject.put("isRemoveExistingGroup", this.isRemoveExistingGroup);
		fcMultipleSelectionJsonObject.put("isBuiltInGroup", this.isBuiltInGroup);
		fcMultipleSelectionJsonObject.put("GroupTypeJSON", this.groupTypeObj.toString());
		fcMultipleSelectionJsonObject.put("guidJSON", this.guidObj.toString());
		fcMultipleSelectionJsonObject.put("showAddBtn", this.showAddBtn);
		fcMultipleSelectionJsonObject.put("showRemBtn", this.showRemBtn);
		fcMultipleSelectionJsonObject.put("appendValue",getAppendValue());
		fcMultipleSelectionJsonObject.put("userModifiedInUI",userModifiedInUI);
		
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return fcMultipleSelectionJsonObject;
	    
	}
	
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
		// The optional hint tells the user that an empty group list will empty the attribute in
		// AD.
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_group_added");
		if(canAddHelpTxt){
			returnValue +="   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");	
		}
		return returnValue;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public boolean isUserChangedValue(FcLayoutField toClientField){
		boolean returnValue =	false;
		// A change is reported only when the client-bound field is not a built-in group and the
		// two option lists differ according to isEquals.
		FcConfigMemberOf toClientC	=	(FcConfigMemberOf) toClientField.getIComponent();
		ArrayList<FcOption> toClientValue	=	toClientC.getFcOptionList();
		ArrayList<FcOption> fromClientValue	=	this.getFcOptionList();
		if(!toClientC.getIsBuiltInGroup()){
			if(!isEquals(fromClientValue,toClientValue)){
				returnValue = true;
			}
		}
		
		return returnValue;
	}
	
	public boolean getIsBuiltInGroup() {
		return this.isBuiltInGroup;
	}
	
	public void setIsBuiltInGroup(boolean isBuiltInGroup) {
		this.isBuiltInGroup	=	isBuiltInGroup;
	}	
	
	public boolean getAppendValue() {
		return super.getAppendValue();
	}
	
	public void setAppendValue(boolean value) {
		super.setAppendValue(value);
	}
	
	@SuppressWarnings("unchecked")
	public void mergeADValues(FcLayoutField adDataField, FcLayoutField userDataField, Properties configProps){
		try {	
			if(userDataField!=null){
				FcConfigMemberOf userCom = (FcConfigMemberOf)userDataField.getIComponent();
				// A user who edited the field in the UI keeps those values, and no directory
				// values are merged.
				if(userCom.userModifiedInUI){
					return;
				}
			}
			boolean appendToAD	=	!isRemoveExistingGroup;
			if(configProps != null) {
				boolean overrideTemplateConfig	=	(Boolean) configProps.get("overrideTemplateConfig");
				if(overrideTemplateConfig) {
					appendToAD	=	(Boolean) configProps.get("appendValues");
				}
			}
			
			if(appendToAD){
				Long componentId	=	adDataField.getComponentId();
		
				// 72: component id of the member-of group selection
				if(componentId.intValue() == 72){
					FcConfigMemberOf adCom = (FcConfigMemberOf)adDataField.getIComponent();				
					ArrayList<FcOption> thisValue	=	this.getFcOptionList();
					ArrayList<FcOption> adValue		=	adCom.getFcOptionList();
	
					for(int i=0; i<adValue.size(); i++) {
						FcOption adValueObj	=	adValue.get(i);
						if(!contains(thisValue, adValueObj)) {
							thisValue.add(adValueObj);
							this.guidObj.put(adValueObj.getValue(), adCom.guidObj.getString(adValueObj.getValue()));
							this.groupTypeObj.put(adValueObj.getValue(), adCom.groupTypeObj.getInt(adValueObj.getValue()));
						}
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
			
	}
	
	@Override
	public boolean clearExistingADData() {
		// The remove flag doubles as the signal to clear existing directory values.
		return isRemoveExistingGroup;
	}
	
	@Override
	public boolean hasEmptyValue() {
		// With removal on, an empty selection counts as a value because it empties the groups.
		if(isRemoveExistingGroup) {
			return false;
		}
		else {
			return super.hasEmptyValue();
		}
	}
	
	@SuppressWarnings("unchecked")
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj,String inputValue,Properties supportedProps) throws Exception{
		JSONObject fieldValuesObj = new JSONObject();
		
		boolean appendValue = Boolean.parseBoolean((String)supportedProps.get("appendValue"));
		ArrayList<String> aL = 	FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
		JSONArray multipleInput = new JSONArray();
		JSONObject multipleInputobj = new JSONObject();
		for(String value : aL){
			multipleInputobj = new JSONObject();
			multipleInputobj.put("value", value);
			String label = StrUtil.getNameFromDN(value);
			multipleInputobj.put("label", label);
			multipleInputobj.put("isSelected", "true");
			multipleInput.put(multipleInputobj);
		}
		multipleInputobj = new JSONObject();
		multipleInputobj.put("value", appendValue);
		multipleInputobj.put("label", "appendValue");
		multipleInputobj.put("isSelected", "false");
		multipleInput.put(multipleInputobj);
		fieldValuesObj.put("isMultiple","true");
		fieldValuesObj.put("value","");
		fieldValuesObj.put("multipleInput",multipleInput);
		fieldValuesObj.put("name", "");
		return fieldValuesObj;
	}
	
	@SuppressWarnings("unchecked")
	public static Properties getValueForExport(JSONArray fieldValues,Properties supportedProps){
		Properties fieldProp = new Properties();
		
		JSONObject fieldValueJson = (JSONObject)fieldValues.get(0);
		JSONArray multipleInput = (JSONArray)fieldValueJson.get("multipleInput");
		
		String val = "";
		String primaryGroup = (String)fieldValueJson.get("value");
		val=val+primaryGroup;
		if(!primaryGroup.equalsIgnoreCase("")){
			val=val+";";
		}
		String appendValue = "";
		for(Object showInput:multipleInput){
			JSONObject multipleInputJson = (JSONObject)showInput;
			if(((String)multipleInputJson.get("label")).equals("appendValue")){
				appendValue=String.valueOf(multipleInputJson.get("value"));
			}
			else{
				if(!primaryGroup.equals((String)multipleInputJson.get("value"))){
					val = val+(String)multipleInputJson.get("value")+";";
				}
			}
		}
		// Each value adds a trailing ";", so the last character is dropped. An empty result is
		// left as it is.
		if(!val.trim().equalsIgnoreCase("")){
			val= val.substring(0,val.length()-1);
		}
		
		fieldProp.put("value", val);
		// With no appendValue pseudo-option, the exported flag defaults to "false".
		if(appendValue.equals("")){
			fieldProp.put("appendValue", "false");
		}
		else{
			fieldProp.put("appendValue", appendValue);
		}
		
		// The single-argument URLDecoder.decode uses the platform default charset, and the regex
		// then turns each pair of backslashes into one.
		fieldProp.put("value", URLDecoder.decode((String)fieldProp.get("value")).replaceAll("\\\\\\\\", "\\\\"));
			
		return fieldProp;
	}
	
}
