/*
 * Holds a "member of" group selection as a list of options whose values are used as group DNs and
 * whose labels are display names, alongside two JSON maps from DN to group type and from DN to
 * object GUID. The list is loaded from serialized JSON, layout rows, CSV cells, bulk tables, AD
 * values or management-rule JSON, and written back to layout rows, bulk rows, AD attribute values
 * and JSON. setFcOptionList is the common way to replace the list: it drops map entries for values
 * no longer present and looks up selected DNs missing from either map. Callers that put type and
 * GUID into the maps before calling it therefore avoid a second lookup. Add and remove button
 * flags are narrowed from action ids or OU authorization, and setAuthorizationDetails removes
 * options outside the groups the login may see.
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
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcMemberOf extends FcMultipleSelection {

	/**
	 * Group type per option DN, stored as a string. setFcOptionList rebuilds it so only keys of
	 * current options survive, and the row writers read it back with getInt.
	 */
	protected JSONObject groupTypeObj= new JSONObject();
	
	/**
	 * Both button flags start true. The setAddRemBtn overloads only ever clear them, and they
	 * round-trip through serializeToJSONObject and init(JSONObject).
	 */
	protected boolean showAddBtn= true;
	protected boolean showRemBtn= true;
	
	/**
	 * Object GUID per option DN, kept in step with groupTypeObj. setValuesFromAD stores a single
	 * space for DNs the group lookup did not return.
	 */
	protected JSONObject guidObj = new JSONObject();
	
	/**
	 * DN to name-from-DN pairs for bulk-table groups that the group lookup for the login did not
	 * return. Only DNs longer than two characters are recorded.
	 */
	protected JSONObject unauthorizedGroups = new JSONObject();
	
	/**
	 * DNs that updateDataLevelChange took out of the option list because their domain is not
	 * trusted at the chosen data level. They move back when the domain becomes reachable again.
	 */
	protected ArrayList<String> outOfScopeGroups = new ArrayList<String>();

        protected String primaryGroupDN = "";
        
        /**
         * Starts true and becomes false when values are loaded from CSV, or from a bulk table
         * without a "#" row. While true on a user modification, addRowForBulkMgmt writes the "#"
         * marker row that restores it on reload.
         */
        boolean userModifiedInUI = true;
        
        /**
         * Set by fillMgmtRuleValue when the rule's field id equals either remove-member-of field
         * id, and read through isRemoveMemberOfField.
         */
        protected boolean isRuleRemoveMemberOf = false;
	
        /**
         * Set from an option labelled removeAllGroups whose value is "true". While set, both rule
         * display methods show the remove-all text instead of the group list.
         */
        protected boolean removeAllGroups = false;
        
        
    /**
     * Delegates with an empty component JSON object.
     */
    public void init(FcLayoutField fcLayoutField){    	
    	init(fcLayoutField, new JSONObject());
    }
    
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField, fcComponentJsonObject);
	}
	
    /**
     * Restores state written by serializeToJSONObject. FcOption, showAddBtn, showRemBtn,
     * GroupTypeJSON, guidJSON, unauthorizedGroups, outOfScopeGroups and appendValue are all
     * required. A missing one throws JSONException, which is printed: fields read before it keep
     * their new values, and the option list is not filled. Options are appended straight to
     * fcOptionList without going through setFcOptionList, so the maps stay exactly as serialized.
     */
    public void init(JSONObject fcComponentJsonObject)
    {
        try {   
            	JSONArray fcOptionsJsonArr= fcComponentJsonObject.getJSONArray("FcOption");
            	showAddBtn = fcComponentJsonObject.getBoolean("showAddBtn");
            	showRemBtn = fcComponentJsonObject.getBoolean("showRemBtn");
            	groupTypeObj = new JSONObject(fcComponentJsonObject.getString("GroupTypeJSON"));
            	guidObj = new JSONObject(fcComponentJsonObject.getString("guidJSON"));
            	unauthorizedGroups = new JSONObject(fcComponentJsonObject.getString("unauthorizedGroups"));
            	JSONArray outOfScopeGrpJSON = fcComponentJsonObject.getJSONArray("outOfScopeGroups");
            	appendValue = fcComponentJsonObject.getBoolean("appendValue");
                if (fcComponentJsonObject.has("userModifiedInUI")) {
                    userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
                }
                if (fcComponentJsonObject.has("removeAllGroups")) {
                    removeAllGroups = fcComponentJsonObject.getBoolean("removeAllGroups");
                }
                if (fcComponentJsonObject.has("isRuleRemoveMemberOf")) {
                    isRuleRemoveMemberOf = fcComponentJsonObject.getBoolean("isRuleRemoveMemberOf");
                }
            for(int i=0;i<fcOptionsJsonArr.length();i++){
            	JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
            	FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"),fcOptionJsonObj.getString("label"),fcOptionJsonObj.getBoolean("isSelected"));
            	// An entry is dropped only when both its value and its label are empty. An
            	// appendValue marker with value "true" sets the append flag and still stays in the
            	// list.
            	if((!fcOption.getValue().equals("")) || (!fcOption.getLabel().equals("")) ){
            		if(fcOption.getValue().equals("true") && fcOption.getLabel().equals("appendValue")){
            			this.setAppendValue(true);
                        }
            		fcOptionList.add(fcOption);
            	}
            		        		           	
            }
            // Appends to the existing out-of-scope list rather than replacing it, so calling this
            // twice duplicates entries.
            for(int i=0;i<outOfScopeGrpJSON.length();i++){
                outOfScopeGroups.add(outOfScopeGrpJSON.getString(i)); 
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	/**
	 * Picks one source. Non-empty component JSON wins; otherwise the layout rows for this field's
	 * LAYOUT_FIELD_ID are used. With neither, only a stack trace is printed and the list stays as
	 * the first init left it.
	 */
	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) 
	{		
		init(fcLayoutField);
		if(fcComponentJsonObject.length()>0){
			init(fcComponentJsonObject);
		}
		else if(dataObject!=null){
			Criteria cri= new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);		
			try {
				Iterator it = dataObject.getRows(layoutDatatableName,cri);
				while(it.hasNext()){
					Row r = (Row)it.next();					
					// VALUE and LABEL are resolved through the field's resource bundle. Null
					// columns become empty strings, and a row with both empty is skipped before
					// the maps are touched.
					String value = (r.get("VALUE") != null) ? (fcLayoutField.getAdventNetResourceBundle().getString((String)r.get("VALUE"))) : "";
					String label = (r.get("LABEL") != null) ? (fcLayoutField.getAdventNetResourceBundle().getString((String)r.get("LABEL"))) : "";
					// A null GROUPTYPE becomes the string "null". A later getInt on that string
					// throws, so row writers then leave both type and GUID unset.
					String groupType =String.valueOf( r.get("GROUPTYPE"));
					String objectGUID = (String) (r.get("OBJECT_GUID"));
					if((value.equals("")) && (label.equals(""))){
						continue;
					}
					groupTypeObj.put(value, groupType);
					guidObj.put(value, objectGUID);
					// IS_SELECTED is unboxed. A null value throws, and the catch below ends
					// reading with the rows before it already added.
					boolean isSelected = (Boolean)r.get("IS_SELECTED");
					FcOption optionObject = new FcOption(value,label,isSelected);
					// Options go straight into fcOptionList, so every row's type and GUID entries
					// are kept as read.
					fcOptionList.add(optionObject);
				}
			} catch (Exception e) {				
				e.printStackTrace();
			}
		}
		else{
			try {
				Thread.dumpStack();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	
	
	 /**
	  * Acts only when the user field's component id is 8, casting its component to FcMemberOf. The
	  * user's maps and lists are taken by reference. setFcOptionList then rebuilds groupTypeObj
	  * and guidObj as new objects, so afterwards only unauthorizedGroups and outOfScopeGroups stay
	  * shared with the user component.
	  */
	 public void applyTemplate(FcLayoutField userDataField) {
        Long componentId =  userDataField.getComponentId();
        if( componentId.intValue() == 8 ){
           FcMemberOf userC = (FcMemberOf) userDataField.getIComponent();
           ArrayList<FcOption> userValue = userC.getFcOptionList();
           logg.log(Level.INFO," User Value updated over the template value for Member Of Selection ");
           guidObj =userC.getGuidObj();
           groupTypeObj =userC.getGroupTypeObj();
           unauthorizedGroups = userC.getUnAuthorisedGroups();
           outOfScopeGroups = userC.getOutOfScopeGroups();
           setFcOptionList(userValue);
       }
    }
	 
	/**
	 * Writes the option values into the field's first attribute. On creation an empty selection
	 * sets null. On modification an empty list is passed instead, so the attribute is set to no
	 * groups rather than left unset.
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification) 
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();		
		FcAttributes fcAttribute = fcAttributesList.get(0);
		if(!isModification && hasEmptyValue()){
			fcAttribute.setAttributeValue(null);
		}else{
			ArrayList<String> tempList = new ArrayList<String>();
			for(int i=0;i<fcOptionList.size();i++){
				FcOption option = fcOptionList.get(i);
				tempList.add(option.getValue());		
			}
			fcAttribute.setAttributeValue(tempList);
		}
	}	
	
	/**
	 * Fills the first attribute the same way as setAttributesToAD but always uses null for an
	 * empty selection. The csvLdapNames check does not affect the value set.
	 */
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)
	{		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);		
		boolean showInUI = false;
		if(prop.get("csvLdapNames") != null){
			ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
			if(csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()){
				showInUI = true;
			}
		}
		if (!hasEmptyValue()){
			ArrayList<String> tempList = new ArrayList<String>();
			for(int i=0;i<fcOptionList.size();i++){
				FcOption option = fcOptionList.get(i);
				tempList.add(option.getValue());		
			}
			fcAttribute.setAttributeValue(tempList);
		}else{
			fcAttribute.setAttributeValue(null);
		}
	}

	/**
	 * Finds the CSV column whose header equals the attribute's LDAP name ignoring case, splits and
	 * trims its cell, and escapes the values. It keeps only DNs the group lookup returns for
	 * prop's domain and the field's scope; unresolved DNs are dropped silently. It returns true
	 * once the header is matched, even if no group resolved. Any exception is printed and the flag
	 * reached so far is returned.
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector,ArrayList filledheaders,Properties prop) throws Exception 
	{
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		String scope = getScope(fcLayoutField);
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		try {
			for(int i=0;i<headerVector.size();i++)
			{
				String headerLdapName = headerVector.get(i).toString();	
				String value="";
				if (ldapName.equalsIgnoreCase(headerLdapName)) 
				{	
					value = valueVector.get(i).toString();
					String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);
					ArrayList list = new ArrayList();
					for(String string:multiValuesArray)
					{
						list.add(string.trim());
					}
					ArrayList<String> escapedList= FcLayoutUtil.getEscapedList(list, fcAttribute.getAttribColumnName());
					String columns[] = new String[] { "OBJECT_GUID", "DISTINGUISHED_NAME", "GROUP_NAME", "GROUP_SCOPE", "GROUP_TYPE", "GROUPTYPE" };
					ArrayList<FcOption> fcOptionList= new ArrayList<FcOption>();
					// The lookup is not restricted to a login (null), so CSV groups are checked
					// only for existence within the scope.
					Hashtable groupProps = GroupHandler.getGroupsPropFromDN((String) prop.get("domainName"), null, escapedList, scope, columns);
					
					Iterator<String> iterator = escapedList.iterator();
					while (iterator.hasNext()) {
						String dnString = iterator.next();
						String displayName=null;
						// Lookup results are keyed by lowercase DN, while the option keeps the DN
						// in its CSV case.
						Properties groupProperty= (Properties)groupProps.get(dnString.toLowerCase());
						if (groupProperty != null) {
							displayName = groupProperty.getProperty("GROUP_NAME");
							String groupType =String.valueOf( groupProperty.get("GROUPTYPE"));
							String objectGUID = groupProperty.getProperty("OBJECT_GUID");
							// Type and GUID are stored before setFcOptionList runs. These options
							// are unselected, so setFcOptionList copies their entries without a
							// second lookup.
							groupTypeObj.put(dnString,groupType);
							guidObj.put(dnString, objectGUID);							
							FcOption fcOption=new FcOption(dnString, displayName,false);
							fcOptionList.add(fcOption);
						}
					}
					setFcOptionList(fcOptionList);
					filledheaders.add(headerLdapName);
					isFilled = true;
                                        // Values from CSV are not UI edits, so addRowForBulkMgmt
                                        // will not add the "#" marker row for them.
                                        userModifiedInUI = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isFilled;
	}
	
	

	/**
	 * Saves the options to the field's bulk table for one object index. Custom fields and fields
	 * without a bulk table name write nothing. For user or AD data index types, existing rows for
	 * the object are deleted first, so a re-save replaces rather than accumulates.
	 */
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj,Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException
	{		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
		if(!fcLayoutField.getIsCustomField()){
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if(bulkLayoutTableName!= null && (!bulkLayoutTableName.equals("")) && (objectIndexType.intValue() == FcExecuteActionConstants.userDataId || objectIndexType.intValue() == FcExecuteActionConstants.adDataId)){
				Criteria cri= new Criteria( Column.getColumn(bulkLayoutTableName,"OBJECT_INDEX_ID"), objectIndexId, 0);
				cri = cri.and(new Criteria( Column.getColumn(bulkLayoutTableName,"OBJECT_INDEX_TYPE"), objectIndexType, 0));
				dataObj.deleteRows(bulkLayoutTableName, cri);
			}
			if(bulkLayoutTableName!= null && (!bulkLayoutTableName.equals(""))){
				for (FcOption fcOption : getFcOptionList()) {
					Row row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					row.set(fcAttr.getAttribColumnName(),fcOption.getValue());
					try {
						// Both puts share one try. If getInt throws on a missing or non-numeric
						// type, OBJECT_GUID is skipped too, and the row is still added with only
						// the DN.
						row.set("GROUPTYPE", groupTypeObj.getInt(fcOption.getValue()));
						row.set("OBJECT_GUID", guidObj.getString(fcOption.getValue()));
					}
					catch (Exception e) {}
					dataObj.addRow(row);
				}
			}
                        // On a user modification that came from the UI, writes a row whose
                        // attribute column is "#". fillFromBulkLayoutTable treats that row as a
                        // flag and never as a group.
                        if(isModification && (objectIndexType.intValue() == FcExecuteActionConstants.userDataId)&& userModifiedInUI){
                            if(bulkLayoutTableName!= null && (!bulkLayoutTableName.equals(""))){
                                Row row = new Row(bulkLayoutTableName);
                                row.set("OBJECT_INDEX_ID", objectIndexId);
                                row.set("OBJECT_INDEX_TYPE", objectIndexType);
                                row.set(fcAttr.getAttribColumnName(),"#");
                                dataObj.addRow(row);
                            }
                        }
		}
		
	}


	/**
	 * Rebuilds the options from bulk rows. A groupScopeLevel in prop overrides the field's scope.
	 * userModifiedInUI is reset to false and only a "#" row sets it back. Returns true when any
	 * option was built or a "#" row was seen. Rows are then labelled from the login-restricted
	 * group lookup, and the rest fall back to the display-name cache. With no rows for the table
	 * the list is emptied and false is returned.
	 */
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId,Properties prop) throws DataAccessException {
		boolean hasValue=false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		String scope=getScope(fcLayoutField);
		if(prop.get("groupScopeLevel")!=null)
			scope = getScopeString(((Integer)prop.get("groupScopeLevel")).intValue());
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		Long loginId = (Long)prop.get("loginId");
		String domainName=(String)prop.get("domainName");
                userModifiedInUI = false;
		if(bulkLayoutTableName!= null && (!bulkLayoutTableName.equals(""))){
			if(!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)){
				Iterator it = dataObj.getRows(bulkLayoutTableName);
				ArrayList<FcOption> fcOptionList= new ArrayList<FcOption>();
				ArrayList<String> dnList= new ArrayList<String>();
				while(it.hasNext()){
					Row r = (Row)it.next();
					if(r!=null){						
						String dnStr = (String) r.get(fcAttr.getAttribColumnName());
                                                // Example: rows A, A and "#" give one option A,
                                                // hasValue true and userModifiedInUI true.
                                                if(dnStr.equals("#")){
                                                    hasValue=true;
                                                    userModifiedInUI = true;
                                                    continue;
                                                }
						// Only DNs added to dnList are deduplicated; "-" and empty values are
						// never added, so repeated "-" rows each become an option.
						if(dnList.contains(dnStr)){
							continue; // to eliminate duplicate group entries in DB
						}	
						if(!dnStr.equals("-") && !dnStr.equals("")){
							dnList.add(dnStr);
						}						
						// Must be non-null, because it is unboxed outside any try. A removed
						// group's DN is already in dnList, so later duplicates of it are also
						// skipped.
						boolean toBeRemovedGroup= (Boolean) r.get("REMOVE_SELECTED_GROUP");
						if(toBeRemovedGroup)
							continue;
						// With an IS_SELECTED column that is true, the option takes the row's
						// VALUE and LABEL columns rather than the attribute column.
						if(r.getColumns().contains("IS_SELECTED") && (Boolean) r.get("IS_SELECTED")){
							FcOption fcOption=new FcOption((String)r.get("VALUE"),(String)r.get("LABEL"));
							fcOptionList.add(fcOption);
						}
						else if(!dnStr.equals("")){
							String dispName = "";
							FcOption fcOption=new FcOption(dnStr,dispName);
							fcOptionList.add(fcOption);
						}
						// Map entries are written even for rows that produced no option, and
						// setFcOptionList later drops those keys.
						String groupType =String.valueOf( r.get("GROUPTYPE"));
						String objectGUID = (String) (r.get("OBJECT_GUID"));
						try {
							groupTypeObj.put(dnStr, groupType);
							guidObj.put(dnStr, objectGUID);
							} 
						catch (Exception e) {}			
					}
				}
				try {
                                    // Limited to groups visible to loginId. Keys are lowercase
                                    // DNs, hence the lowercase lookups below.
                                    Hashtable authorizedGroupList= GroupHandler.getGroupsPropFromDN(domainName, loginId, dnList, scope);
                                    for(FcOption fcOption :fcOptionList){
                                        String dn = fcOption.getValue();
                                        String dispName = "";
                                        if(authorizedGroupList.containsKey(dn.toLowerCase())){
                                        Properties groupProp =(Properties) authorizedGroupList.get(dn.toLowerCase());
				        dispName= groupProp.getProperty("GROUP_NAME");
                                        }
                                        else if(dn.length()>2){                                                
                                           unauthorizedGroups.put(dn, StrUtil.getNameFromDN(dn));	 
                                           dispName = getDisplayNameFromDN(dn,prop);                                              
                                        }
                                        fcOption.setLabel(dispName);
                                    }                                    
				}
				catch (Exception e) {
					e.printStackTrace();
				}
                               // The maps already hold every listed DN, so setFcOptionList only
                               // copies entries unless a selected option lacks one.
                               setFcOptionList(fcOptionList);
                               if(fcOptionList.size()>0){
                                    hasValue=true;
                               }

			}
			else{
				hasValue = false;
				setFcOptionList(new ArrayList<FcOption>());
			}
		}	
		return hasValue;
	}
	
	/**
	 * Reads the groupDisplayNames table inside prop's dpValues, keyed by exact DN. On a miss or
	 * empty name it asks GroupHandler for prop's domain with no login and caches the answer,
	 * creating the table if needed, so later fields sharing the same prop reuse it. dpValues must
	 * be present in prop.
	 */
	private String getDisplayNameFromDN(String dn,Properties prop){
            String displayName =null;
            Hashtable dpValues = (Hashtable) prop.get("dpValues");
            Hashtable groupDisplayNames=null;
            if (dpValues.get("groupDisplayNames") != null) {
                groupDisplayNames = (Hashtable) dpValues.get("groupDisplayNames");
                displayName = (String) groupDisplayNames.get(dn);
            }
            
            if(displayName==null || displayName.equals("")){
                       displayName = GroupHandler.getDisplayNameFromDN((String) prop.get("domainName"), null, dn);
                       if(groupDisplayNames==null)
                       {
                        groupDisplayNames = new Hashtable();
                       }
                       groupDisplayNames.put(dn,displayName);
                       dpValues.put("groupDisplayNames",groupDisplayNames);
                       logg.log(Level.FINE, "Updating groupDisplayNames property to dpValues : "+groupDisplayNames);
                   }
            return displayName;
            
        }

	/**
	 * Counts options only: an option with an empty value, or an appendValue marker, makes the
	 * selection non-empty.
	 */
	public boolean hasEmptyValue()
	{
		if(fcOptionList.size() == 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Passes null configProps, so the append setting always applies as true here.
	 */
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue)
	{
		setValuesFromAD(fcLayoutField, adDataContainer, valuesList, prop, showADValue, null);
	}

	/**
	 * Turns the object's AD values for this attribute into options on a clone of the field, stored
	 * in adDataContainer under its field id. Groups come first from a prefetched groupDetailsTable
	 * in prop, or otherwise from an IN-query lookup for the login. AD values the lookup did not
	 * return are added afterwards with type "-1" and a name taken from the DN. Example: AD [A,B,C]
	 * with A and B returned gives [A,B] followed by C. No AD values leaves everything unchanged.
	 */
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue, Properties configProps) {
		try {			
			ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			FcAttributes fcAttribute = fcAttributesList.get(0);
			String scope = getScope(fcLayoutField);
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList valueList = (ArrayList)valuesList.get(ldapName);			
			boolean appendToAD = true;
			if(configProps != null) {
				// When configProps is given it must contain overrideTemplateConfig, and
				// appendValues too when that is true, because both are unboxed.
				boolean overrideTemplateConfig = (Boolean)configProps.get("overrideTemplateConfig");
				if(overrideTemplateConfig){
					appendToAD = (Boolean)configProps.get("appendValues");
				}
			}
			boolean isCopiedObject = false;
			Boolean isWorkFlowMode=false;
			Boolean isExclChildOU=false;
			if(prop.get("isCopyExecuteFlow")!=null)
				isCopiedObject = (Boolean)prop.get("isCopyExecuteFlow");
			
			if(prop.get("isWorkflowMode")!=null){
				isWorkFlowMode=(Boolean)prop.get("isWorkflowMode");				
				if(isWorkFlowMode){					
					// The exclude-child-OU setting is looked up only in workflow mode and is
					// passed to both group lookups below.
					isExclChildOU=WFRequesterUtil.isExcludeChildOu((String)prop.get("domainName"), (Long)prop.get("loginId"));
				}				
			}				
			if(valueList!=null && (!valueList.isEmpty())){
				ArrayList<FcOption> adList = new ArrayList<FcOption>();
				ArrayList adDNList = (ArrayList)valueList.clone();
				
				String[] columns = {"OBJECT_GUID", "DISTINGUISHED_NAME", "GROUP_NAME", "GROUP_TYPE", "GROUPTYPE", "GROUP_SCOPE"};
				Hashtable authorizedGroupList = (Hashtable)prop.get("groupDetailsTable");
				if(authorizedGroupList == null || authorizedGroupList.isEmpty())
				{
					logg.log(Level.INFO, "Using IN query in memberOf component");
					authorizedGroupList = GroupHandler.getGroupsPropFromDN((String)prop.get("domainName"), (Long)prop.get("loginId"), adDNList, scope, columns,isWorkFlowMode,isExclChildOU);	
				}
				
				Iterator iter = authorizedGroupList.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					Properties properties = (Properties) authorizedGroupList.get(key);
					String objectGUID = properties.getProperty("OBJECT_GUID");
					String groupType =String.valueOf( properties.get("GROUPTYPE"));
					groupTypeObj.put((String)properties.get("DISTINGUISHED_NAME"), groupType);
					guidObj.put((String)properties.get("DISTINGUISHED_NAME"), objectGUID);
					FcOption fcOption = new FcOption((String) properties.get("DISTINGUISHED_NAME"), (String) properties.get("GROUP_NAME"));
					// Removing each returned DN from the cloned value list leaves only the DNs
					// that the lookup did not cover.
					adDNList.remove(fcOption.getValue());
					adList.add(fcOption);
	            }

				if((adDNList != null) && (!adDNList.isEmpty())){
					ArrayList<String> unAuthGrpLst = new ArrayList<String>();
					// Only a copy flow asks which leftover DNs are unauthorized and skips them.
					// Otherwise every leftover DN is kept.
					if(isCopiedObject) {
						unAuthGrpLst = GroupHandler.getUnAuthorisedGroups((String)prop.get("domainName"), (Long)prop.get("loginId"), adDNList, scope, isWorkFlowMode,isExclChildOU);
					}

					String distinguishedName = null;
					FcOption fcOption;
					Iterator itr = adDNList.iterator();
					while(itr.hasNext()){
						distinguishedName =(String)itr.next();
						if(unAuthGrpLst.contains(distinguishedName)) {
							continue;
						}
						groupTypeObj.put(distinguishedName,"-1");
						guidObj.put(distinguishedName, " ");	
						fcOption = new FcOption(distinguishedName,StrUtil.getNameFromDN(distinguishedName));
						adList.add(fcOption);
					}
				}
				FcLayoutField adField = fcLayoutField.clone();
				((FcMemberOf)adField.getIComponent()).setFcOptionList(adList);
				adDataContainer.put(adField.getFieldId(), adField);
				
				// Merges only when AD values are shown and appending is on. AD groups come first,
				// then template options whose value is not already present, copied with value and
				// label. Example: AD [A,B] with template [B,D] gives [A,B,D].
				if(showADValue && appendToAD){
					ArrayList<FcOption> tmpList = (ArrayList<FcOption>)adList.clone(); 
					ArrayList<String> tmpListValues = new ArrayList<String>();
					for(FcOption tmpOption: tmpList) {
						tmpListValues.add(tmpOption.getValue());
					}
					for(FcOption tmpOption: fcOptionList) {
						if(!tmpListValues.contains(tmpOption.getValue())) {
							tmpList.add(new FcOption(tmpOption.getValue(), tmpOption.getLabel()));
							tmpListValues.add(tmpOption.getValue());
						}
					}
					setFcOptionList(tmpList);
				}
			}			
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Loads a rule's stored value from the first fieldValues entry; a non-multiple input yields an
	 * empty list. A removeAllGroups option ends the scan and sets the flag if its value is "true".
	 * An appendValue option sets the append flag and is skipped. Other options whose DN lacks a
	 * type or GUID entry are queued for lookup and also appended to the previous list object in
	 * place. With append on, that extended previous list becomes the selection.
	 */
	public void fillMgmtRuleValue(JSONObject valueObj){
		try{
			if(valueObj.has("fieldValues")){
				 JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				 ArrayList<FcOption> fcOptionList_old = new ArrayList<FcOption>();
				 JSONObject admpInputJsonObj =valueArray.getJSONObject(0);
				 AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				 fcOptionList_old = fcOptionList;
				 fcOptionList = new ArrayList<FcOption>();
				 appendValue = false;
                                 removeAllGroups = false;
				 if(admpInput.getIsMultiple()){
					 fcOptionList = admpInput.getMultipleInput();
				 }
				 ArrayList dnList = new ArrayList<String>();
				 this.setAppendValue(false);
				 // Example: previous [A] with A in both maps and rule input [B, appendValue=true]
				 // gives dnList [B], then list [A,B] because append is on, and B is looked up.
				 for(FcOption temp : fcOptionList){
                                    if(temp.getLabel().equalsIgnoreCase("removeAllGroups")){
                                        if(temp.getValue().equalsIgnoreCase("true")){
                                            removeAllGroups = true;
                                        }
                                        break;
				    }else if(temp.getLabel().equalsIgnoreCase("appendValue")){
                                     	 if(temp.getValue().equalsIgnoreCase("true")){
                                            this.setAppendValue(true);
                                         }
                                         continue;
                                    }
                                    // An option whose DN already has both entries is not added to
                                    // the previous list, so with append on it is not repeated.
                                    if(!(groupTypeObj.has(temp.getValue()) && guidObj.has(temp.getValue())) && !temp.getLabel().equalsIgnoreCase("appendValue")){
						dnList.add(temp.getValue());
						fcOptionList_old.add(temp);
					}
				}
                                if(appendValue){
                                    fcOptionList = fcOptionList_old;
                                }
				// New DNs are looked up with domain scope and no login.
				fillTypeAndGuidObj(dnList);
			}
                        if(valueObj.has("fieldId")){
                            Long fieldId = valueObj.getLong("fieldId");
                            if(fieldId.compareTo(FcExecuteActionConstants.CREATION_REMOVE_MEMBER_OF_FIELD_ID)==0 || fieldId.compareTo(FcExecuteActionConstants.MODIFICATION_REMOVE_MEMBER_OF_FIELD_ID)==0 ){
                                 isRuleRemoveMemberOf = true;
                            }
                        }
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Wraps every option, markers included, into a single multiple-input AdmpInput. The new list
	 * holds the same FcOption objects.
	 */
	public ArrayList<AdmpInput> getAdmpInputList(){
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try{
			AdmpInput admpInput = new AdmpInput();
			ArrayList<FcOption> multipleInputList = new ArrayList<FcOption>();
			admpInput.setIsMultiple(true);
			for(FcOption option:fcOptionList){
				multipleInputList.add(option);
			}
			admpInput.setMultipleInput(multipleInputList);
			admpInputList.add(admpInput);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return admpInputList;
	}
	/**
	 * Compares the rule's stored options with the current ones. IS uses isEquals. CONTAINS needs
	 * each non-empty stored value to appear among current values ignoring case; an empty stored
	 * list matches. Example: stored [a, ""] against current [A, X] is true. Other criteria, a
	 * missing fieldValues key or any exception give false.
	 */
	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId){
		try{
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");				
				JSONObject admpInputJsonObj =valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				ArrayList<FcOption> dbList = admpInput.getMultipleInput();
				if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
					if(isEquals(dbList,fcOptionList))
						return true;
					return false;
				}else if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS){
					for(int i=0;i<dbList.size();i++){
						boolean isAvailable = false;
						FcOption dbValueObj = dbList.get(i);
						String dbValue = dbValueObj.getValue();
						if(dbValue.length()<1 || dbValue.equalsIgnoreCase(""))continue;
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
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Returns HTML: the remove-all text, the default text for an empty list, or the bold member-of
	 * label followed by HTML-escaped labels. A separator is written only after something has been
	 * written, so [appendValue marker, A, B] gives "A, B" with no leading comma.
	 */
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt){
		if(removeAllGroups){
                    return "<strong>" + rb.getString("admp.mgmt.fc_layout.common.text_remove_all_groups") + "</strong>";
                }
                if(fcOptionList.size() == 0){
			return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
		}
		String commaSeparatedValue = "";		
		for(int i =0;i<fcOptionList.size();i++){
			FcOption fcOption =  fcOptionList.get(i);
                        if(fcOption.getLabel().equalsIgnoreCase("appendValue")){
                            continue;
                        }
			if(i!=0 && (!commaSeparatedValue.equalsIgnoreCase(""))){
				commaSeparatedValue += ", ";
			}
			commaSeparatedValue += EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
		}
		String returnValue = "<strong>"+rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_member_of")+"</strong> "+commaSeparatedValue;
		return returnValue;
	}
        /**
         * Same output as getRuleFieldListDisplayValue, plus a second bold line with the current
         * append flag. The remove-all and empty-list cases return without that line.
         */
        public String getRuleFieldListDisplayValueWithAppend(AdventNetResourceBundle rb,boolean canAddHelpTxt){
		if(removeAllGroups){
                    return "<strong>" + rb.getString("admp.mgmt.fc_layout.common.text_remove_all_groups") + "</strong>";
                }
                if(fcOptionList.size() == 0){
			return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
		}
		String commaSeparatedValue = "";	
                int count = 0;
		for(int i =0;i<fcOptionList.size();i++){
			FcOption fcOption =  fcOptionList.get(i);
                        if(fcOption.getLabel().equalsIgnoreCase("appendValue")){
                            continue;
                        }
			if(i!=0 && (!commaSeparatedValue.equalsIgnoreCase(""))){
				commaSeparatedValue += ", ";
			}
			commaSeparatedValue += EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
                        count ++;
		}
                
                String returnValue = "<strong>"+rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_member_of")+"</strong> "+commaSeparatedValue;
                returnValue += "<br><strong>"+rb.getString("admp.mgmt.user_mgmt.csv_mod_users.append_values")+" : </strong>"+ appendValue;	
		return returnValue;
	}
	/**
	 * The hint that the attribute will be emptied in AD is appended after three spaces only when
	 * canAddHelpTxt is true.
	 */
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt){
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_group_added");
                if(canAddHelpTxt)returnValue += "   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		return returnValue;
    }
	/**
	 * Clears the button flags when the delegated action ids lack the action for this template
	 * category. Creation categories gate both buttons on one action, while modification categories
	 * gate add and remove separately. Shared mailbox creation and modification both use the
	 * creation add-group action. An unlisted category leaves both flags unchanged.
	 */
	public void setAddRemBtn(HashSet actionIds, Long templateCategoryId){
		if(templateCategoryId==FcExecuteActionConstants.contactCreationTemplateCategoryId){
			if(!actionIds.contains(FcExecuteActionConstants.contactsCreationMemberOfActionId)){
				showAddBtn=false;
				showRemBtn=false;
			}
		}else if(templateCategoryId == FcExecuteActionConstants.contactModificationTemplateCategoryId){
			if(!actionIds.contains(FcExecuteActionConstants.contactModificationAddGrpActionId)){
				showAddBtn=false;
			}
			if(!actionIds.contains(FcExecuteActionConstants.contactModificationRemGrpActionId)){
				showRemBtn=false;
			}
		}else if(templateCategoryId == FcExecuteActionConstants.groupCreationTemplateCategoryId){
			if(!actionIds.contains(FcExecuteActionConstants.groupCreationMemberOfActionId)){
				showAddBtn=false;
				showRemBtn=false;
			}
		}else if(templateCategoryId == FcExecuteActionConstants.groupModificationTemplateCategoryId){
			if(!actionIds.contains(FcExecuteActionConstants.groupModificationAddGrpActionId)){
				showAddBtn=false;
			}
			if(!actionIds.contains(FcExecuteActionConstants.groupModificationRemGrpActionId)){
				showRemBtn=false;
			}
		}
		else if(templateCategoryId == FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId || templateCategoryId == FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId){
			if(!actionIds.contains(FcExecuteActionConstants.sharedMailBoxCreationAddGrpActionId)){
				showAddBtn=false;
				showRemBtn=false;
			}
		}
		else if(templateCategoryId == FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId){
			if(!actionIds.contains(FcExecuteActionConstants.linkedMailBoxCreationAddGrpActionId)){
				showAddBtn=false;
				showRemBtn=false;
			}
		}else if(templateCategoryId == FcExecuteActionConstants.computerCreationTemplateCategoryId){
			if(!actionIds.contains(FcExecuteActionConstants.computerCreationAddGrpActionId)){
				showAddBtn=false;
				showRemBtn=false;
			}
		}else if(templateCategoryId == FcExecuteActionConstants.userCreationTemplateCategoryId){
			if(!actionIds.contains(FcExecuteActionConstants.userCreationAddGrpActionId)){
				showAddBtn=false;
				showRemBtn=false;
			}
		}else if(templateCategoryId == FcExecuteActionConstants.userModificationTemplateCategoryId){
			if(!actionIds.contains(FcExecuteActionConstants.userModificationAddGrpActionId)){
				showAddBtn=false;
			}
			if(!actionIds.contains(FcExecuteActionConstants.userModificationRemGrpActionId)){
				showRemBtn=false;
			}
		}else if(templateCategoryId == FcExecuteActionConstants.computerModificationTemplateCategoryId){
			if(!actionIds.contains(FcExecuteActionConstants.computerModificationAddGrpActionId)){
				showAddBtn=false;
			}
			if(!actionIds.contains(FcExecuteActionConstants.computerModificationRemGrpActionId)){
				showRemBtn=false;
			}
		}
	}
	
	/**
	 * Same category mapping as the action-id overload, but each check asks whether the login is
	 * authorized for that action on the OU in authorizationDetails. Any missing key or failed
	 * check throws into the catch, leaving the flags as cleared so far.
	 */
	public void setAddRemBtn(JSONObject authorizationDetails){
		try{
			ADMPAuthObject authObject = (ADMPAuthObject) authorizationDetails.get("authObject");
			String ouDN = (String)authorizationDetails.get("ouDN");
			String domainName = (String)authorizationDetails.get("domainName");
			Long templateCategoryId= authorizationDetails.getLong("templateCategoryId");
			boolean isOU =true;
			if(templateCategoryId==FcExecuteActionConstants.contactCreationTemplateCategoryId){
				if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.contactsCreationMemberOfActionId, authObject,isOU)){
					showAddBtn=false;
					showRemBtn=false;
				}
			}else if(templateCategoryId == FcExecuteActionConstants.contactModificationTemplateCategoryId){
				if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.contactModificationAddGrpActionId, authObject,isOU)){
					showAddBtn=false;
				}
				if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.contactModificationRemGrpActionId, authObject,isOU)){
					showRemBtn=false;
				}
			}else if(templateCategoryId == FcExecuteActionConstants.groupCreationTemplateCategoryId){
				if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.groupCreationMemberOfActionId, authObject,isOU)){
					showAddBtn=false;
					showRemBtn=false;
				}
			}else if(templateCategoryId == FcExecuteActionConstants.groupModificationTemplateCategoryId){
				// Group modification checks the group at ouDN against delegated include and
				// exclude group-OU lists. These are built once, then the include/exclude map and
				// OU map are rebuilt per action id, first for add and then for remove.
				Long loginId = authObject.getLoginId();
				ArrayList includeGroupOUList = HelpdeskUtil.getDelegatedIncludeGroupOUList(domainName, loginId);
				ArrayList excludeGroupOUList = HelpdeskUtil.getDelegatedExcludeGroupOUList(domainName, loginId);
				Criteria groupTypeCriteria = HelpdeskUtil.getGroupTypeCriteria(domainName, loginId, true);
				boolean appendGroups = HelpdeskUtil.appendGroups(loginId);
				Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, FcExecuteActionConstants.groupModificationAddGrpActionId,true, authObject,includeGroupOUList, excludeGroupOUList, appendGroups, groupTypeCriteria);
				ArrayList groupIncludeList = (ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
				ArrayList groupExcludeList = (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
				HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, FcExecuteActionConstants.groupModificationAddGrpActionId,authObject);
				if(!HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMap, loginId, ouDN)){
					showAddBtn=false;
				}
				
				includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, FcExecuteActionConstants.groupModificationRemGrpActionId,true, authObject,includeGroupOUList, excludeGroupOUList, appendGroups, groupTypeCriteria);
				groupIncludeList = (ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
				groupExcludeList = (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
				ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, FcExecuteActionConstants.groupModificationRemGrpActionId, authObject);
				if(!HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMap, loginId, ouDN)){
					showRemBtn=false;
				}
			}
			else if(templateCategoryId == FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId || templateCategoryId == FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId){
				if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.sharedMailBoxCreationAddGrpActionId, authObject,isOU)){
					showAddBtn=false;
					showRemBtn=false;
				}
			}
			else if(templateCategoryId == FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId){
				if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.linkedMailBoxCreationAddGrpActionId, authObject,isOU)){
					showAddBtn=false;
					showRemBtn=false;
				}
			}
			else if(templateCategoryId == FcExecuteActionConstants.computerCreationTemplateCategoryId){
				if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.computerCreationAddGrpActionId, authObject,isOU)){
					showAddBtn=false;
					showRemBtn=false;
				}
			}
			else if(templateCategoryId == FcExecuteActionConstants.userCreationTemplateCategoryId){
				if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.userCreationAddGrpActionId, authObject,isOU)){
					showAddBtn=false;
					showRemBtn=false;
				}
			}else if(templateCategoryId == FcExecuteActionConstants.userModificationTemplateCategoryId){
				if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.userModificationAddGrpActionId, authObject,isOU)){
					showAddBtn=false;
				}
				if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.userModificationRemGrpActionId, authObject,isOU)){
					showRemBtn=false;
				}
			}else if(templateCategoryId == FcExecuteActionConstants.computerModificationTemplateCategoryId){
				if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.computerModificationAddGrpActionId, authObject,isOU)){
					showAddBtn=false;
				}
				if(!HelpdeskUtil.isAuthorizedObject(ouDN, domainName, FcExecuteActionConstants.computerModificationRemGrpActionId, authObject,isOU)){
					showRemBtn=false;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails)
	{
		setAuthorizationDetails(fcLayoutField, authorizationDetails, null);
	}

	/**
	 * Sets the buttons first: OU-based when the OU_BASED_DELEGATION parameter parses true and
	 * authorizationDetails has ouDN, otherwise from the action list, using the domain-specific
	 * list and falling back to the general one. It then removes options whose lowercase DN is not
	 * among the groups visible for the field's action and scope. With cachedDetails, that group
	 * table is stored under authorizedGroups on first use and reused by later calls.
	 */
	public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails, Hashtable cachedDetails)
	{
		try{
			String scope = getScope(fcLayoutField);
			ADMPAuthObject authObject = (ADMPAuthObject)authorizationDetails.get("authObject");
			Long loginId = authObject.getLoginId();
			String domainName = (String)authorizationDetails.get("domainName");
			HashSet<Long> actionList =authObject.getActionList(domainName);
			if(actionList == null){
				actionList = authObject.getActionList();
			}
			if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && authorizationDetails.has("ouDN")){
				setAddRemBtn(authorizationDetails);
			}else{
				setAddRemBtn(actionList,authorizationDetails.getLong("templateCategoryId"));
			}
			ArrayList<FcOption> fcOptionList = getFcOptionList();
			ArrayList<String> groupList = new ArrayList<String>();
			for(FcOption fcOption : fcOptionList){
				groupList.add(fcOption.getValue());
			}
			Hashtable groupProps = new Hashtable();
			// With no options the lookup is skipped; the empty table makes the loop below a no-op.
			if(!groupList.isEmpty()) {
				String[] columns = new String[]{"DISTINGUISHED_NAME"};
				if(cachedDetails == null) {
					groupProps = GroupHandler.getGroupsProperties(domainName, loginId, null, "DISTINGUISHED_NAME", scope, columns, null,fcLayoutField.getActionId(), authObject);
				} else {
					if(cachedDetails.get("authorizedGroups") == null) {
						groupProps = GroupHandler.getGroupsProperties(domainName, loginId, null, "DISTINGUISHED_NAME", scope, columns, null,fcLayoutField.getActionId(), authObject);
						cachedDetails.put("authorizedGroups", groupProps);
					} else {
						groupProps = (Hashtable)cachedDetails.get("authorizedGroups");
					}								
				}
			}
			FcOption fcOption=null;
			int count=0;
			String dn =null;
			String rm = "";
			// Removes in place from the list getFcOptionList returned. The index is stepped back
			// after a removal, so the element shifted into that slot is checked next. Example:
			// [A,B,C] with B unauthorized removes index 1, and C is then read at index 1. Map
			// entries of removed options stay.
			while(count<fcOptionList.size()){
				fcOption = fcOptionList.get(count);
				dn=fcOption.getValue().toLowerCase();
				if(groupProps.get(dn)==null){
					fcOptionList.remove(count);
					count--;	
	                rm+=","+dn;
				}
				count++;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}		
	}
	public JSONObject getGroupTypeObj() {
		return groupTypeObj;
	}
	
	public void setGroupTypeObj(JSONObject groupTypeObj) {
		this.groupTypeObj = groupTypeObj;
	}
				
	/**
	 * Adds to the superclass JSON the keys init(JSONObject) reads. The two maps and
	 * unauthorizedGroups are written as strings that init reparses, and the out-of-scope DNs as an
	 * array.
	 */
	public JSONObject serializeToJSONObject(){
		JSONObject serializedJSONObject = super.serializeToJSONObject();
		try {
			serializedJSONObject.put("GroupTypeJSON"  ,groupTypeObj.toString());
			serializedJSONObject.put("guidJSON"  ,guidObj.toString());
			serializedJSONObject.put("showAddBtn"  ,showAddBtn);
			serializedJSONObject.put("showRemBtn"  ,showRemBtn);
			serializedJSONObject.put("unauthorizedGroups"  ,unauthorizedGroups.toString());
			serializedJSONObject.put("appendValue",getAppendValue() );
                        serializedJSONObject.put("removeAllGroups",removeAllGroups);
                        serializedJSONObject.put("isRuleRemoveMemberOf",isRuleRemoveMemberOf);
                        JSONArray outOfScopeArray = new JSONArray();
                        for(String grp:outOfScopeGroups){
                            outOfScopeArray.put(grp);
                        }
			serializedJSONObject.put("outOfScopeGroups",outOfScopeArray );
                        serializedJSONObject.put("userModifiedInUI",userModifiedInUI);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		
		return serializedJSONObject;
	}
	/**
	 * Null leaves everything unchanged. The maps are copied by reparsing their text and then
	 * rebuilt. An option whose value is in both old maps, or that is unselected, gets whatever
	 * entries exist; other options are queued for lookup. Example: old maps {A,B} and new options
	 * [A selected, C selected, D unselected] keep A, look up C, and give D no entries; B is
	 * dropped. The given list object becomes the selection only after the lookup and only if no
	 * outer exception occurs.
	 */
	public void setFcOptionList(ArrayList<FcOption> userValue) {        
		ArrayList dnList = new ArrayList<String>();
		   if(userValue!=null){
			try{
                            JSONObject tempGroupType = new JSONObject(groupTypeObj.toString());
                            JSONObject tempGuid =  new JSONObject(guidObj.toString());
                            groupTypeObj= new JSONObject();
                            guidObj = new JSONObject();
	        for(FcOption temp : userValue){
                            try{
	        	    if((tempGroupType.has(temp.getValue()) && tempGuid.has(temp.getValue())) || (!temp.getIsSelected())   ){
                                if(tempGroupType.has(temp.getValue())){
	        	    	groupTypeObj.put(temp.getValue(),tempGroupType.get(temp.getValue()));
                                }
                                if(tempGuid.has(temp.getValue())){
	        	    	guidObj.put(temp.getValue(),tempGuid.get(temp.getValue()));
                                }
	        	    }else{
	        		    dnList.add(temp.getValue());
	        	    }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
		   }
				fillTypeAndGuidObj(dnList);
				fcOptionList = userValue;
	      }catch(Exception ex){
	        	  ex.printStackTrace();
	          }
	       }
         	}
    /**
     * Looks up DNs with domain scope and no domain or login, keying results by the DN as returned.
     * A null or empty list returns at once. A failure is printed and leaves the maps partly
     * filled.
     */
    protected void fillTypeAndGuidObj(ArrayList dnList) {
        	if(dnList==null || dnList.isEmpty()){
        		return;
        	}
		try{
			String[] columns = {"OBJECT_GUID", "DISTINGUISHED_NAME", "GROUP_NAME", "GROUP_TYPE", "GROUP_SCOPE","GROUPTYPE"}; 
			Hashtable	authorizedGroupList 	= GroupHandler.getGroupsPropFromDN(null, null, dnList, "domain",columns);
			
			Iterator iter = authorizedGroupList.keySet().iterator();
	    	while (iter.hasNext()) {
				String key = (String) iter.next();
				Properties properties = (Properties) authorizedGroupList.get(key);
				String objectGUID = properties.getProperty("OBJECT_GUID");
				String groupType =String.valueOf( properties.get("GROUPTYPE"));
				groupTypeObj.put((String)properties.get("DISTINGUISHED_NAME"), groupType);
				guidObj.put((String)properties.get("DISTINGUISHED_NAME"), objectGUID);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
    /**
     * Zero selects the ordinary path that writes to this component's own layout table.
     */
    public void addRow(Row fcFieldRow,DataObject dataObj) throws DataAccessException {
    	addRow(fcFieldRow, dataObj, 0L);
    }
    
    /**
     * A nonzero id names a target component whose forward location decides the format. Only
     * FcConfigMemberOfWithPG is handled, writing to its own table; any other target writes
     * nothing.
     */
    public void addRow(Row fcFieldRow,DataObject dataObj, Long crossCopyTemplateComponentId) throws DataAccessException {
        	if(crossCopyTemplateComponentId == 0L) {
        		addRowForCreation(fcFieldRow, dataObj, this.fcOptionList, this.groupTypeObj, this.guidObj, this.layoutDatatableName);
        	} else {    	
        		String dpClassName = FcDefaultLayout.getInstance().getComponentForwardLocation(crossCopyTemplateComponentId);
        		if (dpClassName.equalsIgnoreCase("FcConfigMemberOfWithPG")) {                                    
        			FcConfigMemberOfWithPG.addRowForModification(fcFieldRow, dataObj, this.fcOptionList, false, this.groupTypeObj, this.guidObj, "FcConfigMemberOfWithPGVals");
        		}
        	}
    }
    
	 /**
	  * Static, so it can write any option list with its maps; each row carries the field id from
	  * fcFieldRow plus the option's value, label and selected flag. Any exception other than a
	  * missing map entry is printed and ends writing, keeping the rows already added.
	  */
	 public static void addRowForCreation(Row fcFieldRow,DataObject dataObj, ArrayList<FcOption> argFcOptionList, JSONObject argGroupTypeObj, JSONObject argGuidObj, String argLayoutDatatableName) throws DataAccessException {
	    	try{
	    		for(int i=0;i< argFcOptionList.size();i++){
					Row r = new Row(argLayoutDatatableName);
					r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
					FcOption option = argFcOptionList.get(i);
					r.set("VALUE", option.getValue());
					r.set("LABEL", option.getLabel());
					r.set("IS_SELECTED", option.getIsSelected());
					// As in the bulk path, a missing type or GUID entry leaves those columns unset
					// and the row is still written.
					try {
						r.set("GROUPTYPE", argGroupTypeObj.getInt(option.getValue()));
						r.set("OBJECT_GUID", argGuidObj.getString(option.getValue()));
					}
					catch (Exception e) {}
					dataObj.addRow(r);
				}
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }
	 
	 protected String getScope(FcLayoutField fcLayoutField) {
         int dataLevel = fcLayoutField.getADDataLevel();
         String scope = getScopeString(dataLevel); 
         return scope;
     }

     /**
      * 1 maps to forest and 2 to cross-forest; every other value, including 0 and negatives, maps
      * to domain.
      */
     protected String getScopeString(int dataLevel) {
    	String scope = "domain";
    	if (dataLevel == 1) {
              scope = "forest";
          }
          else if (dataLevel == 2) {
        	  scope = "cross-forest";
          }
		return scope;
	}

	public JSONObject getGuidObj() {
    	 return guidObj;
     }
    
     public boolean getShowAddBtn(){
    	 return showAddBtn;
     }
     
     public boolean getShowRemBtn(){
    	 return showRemBtn;
     }
     
     public JSONObject getUnAuthorisedGroups(){
    	 return unauthorizedGroups;
     }
     
     public boolean getAppendValue() {
         return super.getAppendValue();
     }

     public void setAppendValue(boolean value) {
         super.setAppendValue(value);
     }

	 /**
	  * Finds the domains trusted from domainName at the new data level, using the admin login.
	  * Options whose DN domain is not among them move to outOfScopeGroups. Earlier out-of-scope
	  * DNs whose domain is now trusted come back as unselected options named from the DN. Both
	  * loops iterate snapshots so the live lists can change. The second snapshot predates the
	  * first loop, so groups moved out in this call are not reconsidered. Map entries are not
	  * touched.
	  */
	 public void updateDataLevelChange (Integer adDataLevel,String domainName){
		 ArrayList<Properties> domainProps=DomainUtil.getTrustedDomainList(domainName, CommonUtil.ADMIN_LOGIN_ID, adDataLevel);
		 ArrayList<String> domainList= new ArrayList<String>();
		 for(Properties props : domainProps){
			 domainList.add(props.getProperty("DOMAIN_NAME"));
		 }
		 ArrayList<FcOption> fcOptionList = getFcOptionList();
		 ArrayList<FcOption> tempList = (ArrayList<FcOption>) fcOptionList.clone();
		 ArrayList<String> tempList2 = (ArrayList<String>) outOfScopeGroups.clone();
		 for(FcOption fcOption : tempList){
			 	String grpDN = fcOption.getValue();
			 	String groupDomain = DomainUtil.getDomainNamefromDN(grpDN);
			 	if(!domainList.contains(groupDomain)){
			 		outOfScopeGroups.add(grpDN);
			 		fcOptionList.remove(fcOption);
			 	}
		 }
		
		 for(String  grpDN : tempList2){
			 	String groupDomain = DomainUtil.getDomainNamefromDN(grpDN);
			 	if(domainList.contains(groupDomain)){
			 		outOfScopeGroups.remove(grpDN);
			 		FcOption fcOption = new FcOption(grpDN, StrUtil.getNameFromDN(grpDN), Boolean.FALSE);
			 		fcOptionList.add(fcOption);
			 	}
		 }
		 
	  }
	public ArrayList<String> getOutOfScopeGroups() {
		return outOfScopeGroups;
	}
	public void setOutOfScopeGroups(ArrayList<String> outOfScopeGroups) {
		this.outOfScopeGroups = outOfScopeGroups;
	}
        public boolean isRemoveMemberOfField(){
            return this.isRuleRemoveMemberOf;
        }
        public boolean getIsRemoveAllGroups(){
            return removeAllGroups;
        }
        /**
         * Builds a rule's fieldValues JSON from one CSV cell. Each trimmed value becomes a
         * selected option labelled with the name from its DN. A value equal to "true" in any case
         * adds a removeAllGroups marker and stops, so later values are dropped while earlier ones
         * stay. Example: [G1, TRUE, G2] gives G1 plus the marker. Otherwise an unselected
         * appendValue marker carries supportedProps' appendValue, false when missing. lineNo must
         * be present, since it is unboxed.
         */
        public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj,String inputValue,Properties supportedProps)throws Exception{
    	int lineNo = (Integer) supportedProps.get("lineNo");
		AdventNetResourceBundle rb = (AdventNetResourceBundle)supportedProps.get("rb");
		JSONObject fieldValuesObj = new JSONObject();
		boolean appendValue= Boolean.parseBoolean((String) supportedProps.get("appendValue"));
		String ldapName = (String) supportedProps.get("ldapName");
		ArrayList<String> aL = FcLayoutUtil.getMultiValueListFromCSV(inputValue.trim());
                boolean isRemoveAllAttribute =  false;
		JSONArray multipleInput = new JSONArray();
		JSONObject multipleInputobj = new JSONObject();
		for(String value : aL){
			value = value.trim();
			multipleInputobj = new JSONObject();
			multipleInputobj.put("value", value);
                        if(!value.equalsIgnoreCase("true")){
                            String label = StrUtil.getNameFromDN(value);
                            multipleInputobj.put("label", label);
                            multipleInputobj.put("isSelected", "true");
                            multipleInput.put(multipleInputobj);	
                        }else{
                            multipleInputobj.put("label", "removeAllGroups");
                            multipleInputobj.put("isSelected", "true");
                            multipleInput.put(multipleInputobj);
                            isRemoveAllAttribute =  true;
                            break;
                        }
			
		}
                if(!isRemoveAllAttribute){
                multipleInputobj = new JSONObject();
		multipleInputobj.put("value", appendValue);
		multipleInputobj.put("label", "appendValue");
		multipleInputobj.put("isSelected", "false");
		multipleInput.put(multipleInputobj);
                }
		fieldValuesObj.put("name", "");
		fieldValuesObj.put("value", "");
		fieldValuesObj.put("isMultiple", "true");
		fieldValuesObj.put("multipleInput", multipleInput);
		return fieldValuesObj;
    }
/**
 * Flattens a stored rule value for export: the top-level value first, if non-empty, then each
 * multiple-input value that differs from it, joined with ";". The appendValue marker is reported
 * as a separate property, defaulting to "false" when absent or empty. Example: value "" with
 * inputs [G1, G2, appendValue=true] gives "G1;G2" and appendValue "true".
 */
public static Properties getValueForExport(JSONArray fieldValues,Properties supportedProps){
		
		Properties fieldProp = new Properties();
		JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
		JSONArray multipleInput = (JSONArray) fieldValueJson.get("multipleInput");
		String val = "";
		String primaryGroup = (String) fieldValueJson.get("value");
		val = val + primaryGroup;
		if(!primaryGroup.equalsIgnoreCase(""))
		val=val+";";
                String appendValue="false";
		for(Object multiInp : multipleInput){
			JSONObject multipleInputJson = (JSONObject) multiInp;
                        if(((String)multipleInputJson.get("label")).equals("appendValue")){
                             appendValue = String.valueOf(multipleInputJson.get("value"));
                             continue;
                        }
			if(!primaryGroup.equals((String) multipleInputJson.get("value")))
			val = val + (String) multipleInputJson.get("value") + ";";
		}
		// Every written value ends with ";", so this drops only the final separator.
		if(!val.trim().equalsIgnoreCase(""))
		val = val.substring(0,val.length()-1);
		fieldProp.put("value", val);
		
		if(appendValue.equals("")){
			fieldProp.put("appendValue", "false");
		}
		else{
			fieldProp.put("appendValue", appendValue);
		}
		// URL-decodes with the platform default charset, so "+" becomes a space. Each pair of
		// backslashes is then collapsed to one.
		fieldProp.put("value", URLDecoder.decode((String)fieldProp.get("value")).replaceAll("\\\\\\\\", "\\\\")); 
		return fieldProp;
	}


}
