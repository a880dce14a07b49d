/*
 * Imports CSV rows into Active Directory as changes to computer objects, reusing the user-import
 * listener and replacing its messages, attribute handler and per-row logic with computer versions.
 * For each row, modifyObject builds an LDAP AND filter from the key or selected columns and
 * resolves the target computer. The directory is queried when the DN is missing, when removals are
 * requested, or when OU-based delegation is on. It then applies standard attributes, group and
 * proxy removals, custom attributes, cross-domain group changes, deletion protection, renaming and
 * moving, in that order. Each step reads and extends one status Properties object, so their order
 * decides the final message before the row is audited and added. Inherited state such as
 * domainName, loginId, rb, the selected-attribute arrays and the cross-domain group tables is read
 * here but never set.
 */
package com.adventnet.sym.adsm.common.webclient.csv;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.reports.ComputerHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ComputerUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class CSVComputerListener extends CSVUserListener {

	  
	/**
	 * Passes every argument unchanged to the user-import listener; domainVsIds is read later by
	 * ClientUtil.checkAuthorization when deciding whether a missing parent OU may be created
	 * during a move.
	 */
	public CSVComputerListener(Long loginId , Long [] reportedIds , Hashtable domainVsIds,ArrayList userCreationGroupList) {
		super(loginId , reportedIds,domainVsIds,userCreationGroupList);
	}
	
			
	/**
	 * Supplies the computer attribute handler singleton; modifyObject calls this for every custom
	 * attribute to get its stored ATTRIB_LDAP_NAME and RELATIONAL_TYPE, so lookups go through the
	 * computer attribute map.
	 */
	public AddUserHandler returnHandler() {
		ComputerUserHandler computerUserHandler = ComputerUserHandler.getInstance();
		return computerUserHandler;
	}
	
	/**
	 * Returns two parallel rows, keys first and texts second, paired purely by index: for example
	 * key "query.string" at index 1 pairs with the base computer filter at index 1. Both arrays
	 * must keep the same length and order, or keys get the wrong text.
	 */
	protected String[][] getMessages() {
		
		String[] messageKeys = { 
				"heading","query.string","message.body","message.match.criteria",
				"message.error_occured","error.no.object","link.sample"};
		
		String[] messages = {
				rb.getString("client.csv.CSVComputerListener.modify_computers_using_CSV"),
				"(&(objectClass=Computer)(objectCategory=computer)",
				rb.getString("client.csv.CSVComputerListener.you_can_modify_computers_by_importing_data_from_csv_files"),
				rb.getString("client.csv.CSVComputerListener.match_criteria_for_computers_in_AD"),
				rb.getString("client.csv.CSVComputerListener.show_the_error_occured_computers_only"),	
				rb.getString("client.csv.CSVComputerListener.please_select_the_computer"),					
				"help/csv-import-management/active-directory-modify-computers-csv.html"
				};		
		
		String[][] mess = {messageKeys,messages};
		return mess;
	}
	
	/**
	 * Asks DomainHandler to refresh the stored domain data for the Computer resource type only,
	 * using the current domainName and loginId.
	 */
	protected void performADSync() {
		String [] resourceTypes =  { "Computer"} ;
		DomainHandler.updateDomainDatas(domainName, loginId, resourceTypes, false);
	}

	/**
	 * Handles one CSV row: hashtable carries USER_INDEX, the row key that also selects the row's
	 * custom attributes in customAttributesList, and USER_VALUES, a list of attribute tables with
	 * ATTRIB_LDAP_NAME, ATTRIB_VALUE, RELATIONAL_TYPE and DATA_HANDLER_TYPE. Failures in the
	 * modification steps become a SEVERE status row. Failures before the guarded section, such as
	 * in the GUID lookup, getProperties or the audit setup, propagate to the caller.
	 */
	protected void modifyObject(String defaultNamingContext ,Hashtable hashtable , Hashtable customAttributesList , boolean isLicenseExceeded ,Hashtable audit_info , DataObject auditDataObj,Long requestMode) throws Exception {
		
		Long userIndex = (Long)hashtable.get("USER_INDEX");
		ArrayList <Hashtable> valuesList = (ArrayList)hashtable.get("USER_VALUES");
		
		ArrayList<Hashtable> propList = new ArrayList<Hashtable>();
		ArrayList<Hashtable> customList = new ArrayList<Hashtable>();
		ArrayList<Hashtable> modifyList = new ArrayList<Hashtable>();
		ArrayList<Hashtable> tsList = new ArrayList<Hashtable>();
		ArrayList<Hashtable> winNTAttributeList = new ArrayList<Hashtable>();
		ArrayList<String> groupList = new ArrayList<String>();
		Properties props = new Properties();
		Properties removeProps = new Properties();
		// ouDN is inherited and reset for each row so a value from the previous row is never
		// reused; it is set again only when the directory lookup below finds the computer.
		ouDN = null;
		String searchString ="(&(objectClass=Computer)(objectCategory=Computer)";
		// Only the first value named sAMAccountName, name or distinguishedName is used for the
		// GUID lookup. The loop breaks after one match, so a row holding both name and
		// sAMAccountName resolves by whichever comes first in USER_VALUES.
		List keyLdapNames = Arrays.asList(new String[] {"sAMAccountName","name","distinguishedName"});
		Properties computerProps = new Properties();
		for( int i = 0 ; i < valuesList.size(); i++ ) {
			 Hashtable prop = valuesList.get(i);
			 String attributeName = (String)prop.get("ATTRIB_LDAP_NAME");		
			 String attributeValue = (String)prop.get("ATTRIB_VALUE");
					
			 if(keyLdapNames.contains(attributeName))
 		    {
				 computerProps.put(attributeName,attributeValue);
 		    	break;
 		    }
		}
		 // The GUID is resolved from that key column before any change and is later handed to
		 // HDTAuditUtil.fillAuditObjDetails to identify the audited object.
		 String computerGuid = ComputerHandler.getComputerGUID(computerProps, domainName, true);
		// With match columns selected, each value whose name is in validSelectedValues adds one
		// clause. Without them, the inherited keyLdapName/keyLdapValue clause is appended once per
		// entry in USER_VALUES; identical clauses in an AND filter match the same objects as a
		// single one.
		for( int i = 0 ; i < valuesList.size(); i++ ) {
			 Hashtable prop = valuesList.get(i);
			 if(validSelectedValues != null)
			 {
				for( int k = 0 ; k < validSelectedValues.length; k++ ) {
					String attributeName = (String)prop.get("ATTRIB_LDAP_NAME");
					String index = validSelectedValues[k];
					    if(attributeName.equals(index))
					    {
				    	Object attributeObjVal = prop.get("ATTRIB_VALUE");
				    	// RELATIONAL_TYPE and DATA_HANDLER_TYPE are unboxed directly, so a value
				    	// table lacking either throws here, outside the guarded section, and the
				    	// exception leaves modifyObject.
				    	int relationalType  = ((Integer)prop.get("RELATIONAL_TYPE")).intValue();
				    	String attributeValue = "";
				    	// multi-valued attributes are not part of the search filter
				    	if(relationalType != 1)
						{
				    		attributeValue = (String)attributeObjVal;
				    		Long dataType = (Long) prop.get("DATA_HANDLER_TYPE");
				    		// Values whose DATA_HANDLER_TYPE is 6 are upper-cased before matching,
				    		// so a CSV value "pc01" is searched as "PC01".
				    		if(dataType.longValue() == 6L){
				    			attributeValue = attributeValue.toUpperCase();
				    		} 
				    		// objectGUID values are converted by convertGuidToHexDecimal instead
				    		// of being escaped; every other value passes through
				    		// CommonUtil.escapeSpecialCharacters before it is placed in the
				    		// filter.
				    		if(attributeName.equalsIgnoreCase("objectGUID"))
				    		{
				    			attributeValue = convertGuidToHexDecimal(attributeValue);
				    		}
				    		else{
								attributeValue = CommonUtil.escapeSpecialCharacters(attributeValue);
							}
				    		// Example: selecting sAMAccountName with value "PC01" turns the base
				    		// into
				    		// "(&(objectClass=Computer)(objectCategory=Computer)(sAMAccountName=PC01)",
				    		// and the closing step below adds the final ")".
				    		searchString = searchString +"("+attributeName+"="+attributeValue+")";
				    	}
					    }
				}
			 }
			 else
			 {
				 // A null keyLdapValue skips both conversions and is concatenated as the text
				 // "null", giving a clause such as "(name=null)".
				 String keyValue = keyLdapValue;
				 if(keyValue != null)
				 {
					 if("objectGUID".equalsIgnoreCase(keyLdapName))
					 {
						 keyValue = convertGuidToHexDecimal(keyValue);
					 }
					 else
					 {
						 keyValue = CommonUtil.escapeSpecialCharacters(keyValue);
					 }
				 }
				 searchString = searchString +"("+keyLdapName+"="+keyValue+")";
			 }
		}
		searchString = searchString +")";	
		mgmtLog.log(Level.INFO,"SearchString in the Computer Updation : "+searchString);
		String objectName = "";
		String objectOUName = "";
		// objectName starts from the CSV values; it is replaced by the directory's name attribute
		// when a lookup succeeds, or derived from the DN when still empty.
		objectName = getObjectName(valuesList);
		// A row with no entry under its USER_INDEX skips the whole custom-attribute block, leaving
		// customList empty.
		Hashtable nameVsValues = (Hashtable)customAttributesList.get(userIndex);	
		mgmtLog.log(Level.INFO,"Bulk Computer modification Custom Attributes : "+customAttributesList);
		if(nameVsValues != null){
		
		Enumeration e = nameVsValues.keys();
		while(e.hasMoreElements()){
			String attributeName = (String)e.nextElement();
			 ArrayList values = (ArrayList)nameVsValues.get(attributeName);
			// removeMemberOf and removeProxyAddresses are not written as attributes. Their values
			// are split by splitMultiValues into removeProps, which later forces the directory
			// lookup and drives group removal and the audit entries.
			if(attributeName.equalsIgnoreCase("removeMemberOf"))	
			{
				removeProps.put("removeMemberOf", splitMultiValues(values));
				continue;
			}
			else if(attributeName.equalsIgnoreCase("removeProxyAddresses"))	
			{
				removeProps.put("removeProxyAddresses", splitMultiValues(values));
				continue;
			}
			else if(!isClearEmptyValue && values != null && values.size() == 0){       // if clear values is not selected then process only non empty values
				continue;
			}		    
			 // Each custom attribute becomes a table with DATA_HANDLER_TYPE 3, ATTRIB_VALUE_COUNT
			 // 1 by default, the mapped LDAP name and a DW_CONTROL_CODE chosen below; customList
			 // is written later through its own searchAndModifyComputer call.
			 Hashtable customTable = new Hashtable();
			 customTable.put("DATA_HANDLER_TYPE", 3L);
			 customTable.put("ATTRIB_VALUE_COUNT", 1L);
			 boolean isMultiValue = false;
			 // When the map knows the attribute, its ATTRIB_LDAP_NAME replaces the CSV name and
			 // RELATIONAL_TYPE 1 marks it multi-valued; unknown names keep the CSV spelling and
			 // count as single-valued.
			 Hashtable attribDetails = returnHandler().getAttributeDetailsFromMap("ATTRIB_LDAP_NAME",attributeName);
			 if(attribDetails != null )
			 {	
			 if(attribDetails.get("ATTRIB_LDAP_NAME") != null)
			{
			 attributeName =  (String)attribDetails.get("ATTRIB_LDAP_NAME");
			}
			 if(attribDetails.get("RELATIONAL_TYPE") != null){
				 isMultiValue = ((Integer)attribDetails.get("RELATIONAL_TYPE")).compareTo(Integer.valueOf(1)) == 0;
			 }			 						 
			 }
			 customTable.put("ATTRIB_LDAP_NAME", attributeName);				    	
			 // DW_CONTROL_CODE is 3 only when append mode is on and the attribute is multi-valued,
			 // otherwise 2; the empty-value branch below overrides either with 1.
			 if(isAppendMultiValue && isMultiValue)
			 {
			   customTable.put("DW_CONTROL_CODE", 3L);
			 }
			 else
			 {
			   customTable.put("DW_CONTROL_CODE", 2L);
			 }
			 // Example: values [" a ", "b"] store the trimmed list ["a","b"] with count 2. A
			 // single value " a " is stored as is, untrimmed. A null or empty list stores "" with
			 // control code 1.
			 if(values != null &&    values.size() > 1)
			 {
				 ArrayList<String> list = new ArrayList<String>();
				 for( Object string : values ){
					 list.add( string.toString().trim());
				 }
				 customTable.put("ATTRIB_VALUE", list );
				 customTable.put("ATTRIB_VALUE_COUNT", new Long(list.size()));
			 }
			 else if(values != null &&    values.size() == 1)				    			
			 {
				 customTable.put("ATTRIB_VALUE", values.get(0));
			 }
			 else
			 {
				 customTable.put("ATTRIB_VALUE", "");
				 customTable.put("DW_CONTROL_CODE", 1L);
			 }
			 customList.add(customTable);
		}
		}
		
		// An authorization failure on the row's attributes is held instead of thrown, so the GUID,
		// property split and audit object setup still run. It is rethrown inside the guarded
		// block, where it becomes this row's SEVERE status. When the license is exceeded it is
		// never rethrown and the license warning is reported instead.
		Exception unAuthorizedException = null;
		try {
			removeUnAuthorizedProps(valuesList);
		} catch (Exception ue) {
			unAuthorizedException = ue;
		}
		removeCustomAttribsFromProps(customList,valuesList);
		// getProperties runs after the custom attributes are taken out and fills propList,
		// modifyList, tsList, winNTAttributeList, groupList and props from the remaining values in
		// "modify" mode for the Computer type.
		getProperties("modify",valuesList , propList  , modifyList , tsList , winNTAttributeList ,groupList ,props , "Computer");
		String samAccountName = "";
		// The DN comes from the CSV values, and a distinguishedName entry in props overrides it;
		// an empty result forces the directory lookup below.
		String distinguishedName = getObjectDN(valuesList);
		String name = "";
		if(props.get("distinguishedName") != null){distinguishedName = props.getProperty("distinguishedName");}
		boolean removeMemberOf = false;
		// removeMemberOf is true only for the exact string "true"; it later sets isClearIfEmpty in
		// removeProps and counts as a change by itself.
		if(props.get("removeMemberOf") != null && props.getProperty("removeMemberOf").equals("true")){removeMemberOf = true;}
		String userName = "";
		// userName is the new name from the CSV. It is used for the rename step and the status
		// row, never in the search filter.
		if(props.get("userName") != null){userName = props.getProperty("userName");}
		String manager= "";
		if(props.get("manager") != null){manager = props.getProperty("manager");}
		ArrayList userAttributeList = new ArrayList();
		boolean isRemoveAllGroups = false;
		// When the OU_BASED_DELEGATION parameter is true, the directory is always queried and the
		// search bases come from the keys of a per-domain OU map.
		Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
		boolean adCallNeeded = false;
		// A lookup is needed when the DN is unknown, or when removals require the computer's
		// current values; OU-based delegation forces it as well.
		if (distinguishedName.equals("") || removeProps.containsKey("removeMemberOf") || removeProps.containsKey("removeProxyAddresses"))
		{
		    adCallNeeded = true;
		}
		if (adCallNeeded || isOUDelegation)
		{
			// The DN, sAMAccountName and name are always fetched. proxyAddresses is added only for
			// proxy removal, and memberOf only when the first removeMemberOf value is "true".
			userAttributeList.add("distinguishedName");
				userAttributeList.add("sAMAccountName");
				userAttributeList.add("name");
			
		    if(removeProps.containsKey("removeProxyAddresses"))
		    {
			userAttributeList.add("proxyAddresses");
		    }
		    if(removeProps.containsKey("removeMemberOf"))
		    {
			ArrayList removeMemberOfList = (ArrayList)removeProps.get("removeMemberOf");
			if (removeMemberOfList!= null && !removeMemberOfList.isEmpty() )
			{
			    String value = (String) ((ArrayList)removeProps.get("removeMemberOf")).get(0);
			    if (value.equalsIgnoreCase("true"))
			    {
				isRemoveAllGroups = true;
				userAttributeList.add("memberOf");
			    }
			}
		    }
		    Properties domainDetails = ADHandler.getDomainDetails(domainName,loginId);
		    Long actionId = null;
		    // Request mode 1 passes the automation action id to getObjectProps; any other mode
		    // passes null.
		    if(requestMode.longValue() == 1L){
		    	actionId = AutomationConstants.MGMT_AUTOMATION_ACTION_ID;
		    }
		    userAttributeList = getObjectProps(domainDetails, defaultNamingContext ,userAttributeList,searchString,actionId);
		    // Only the first match is used. Its DN replaces the CSV one, its container becomes
		    // ouDN and its name becomes objectName; an empty result leaves the CSV values in place
		    // and is reported as SEVERE later.
		    if (userAttributeList != null && userAttributeList.size() > 0)
		    {
			Properties dnProp = (Properties) userAttributeList.get(0);
			distinguishedName = StrUtil.getString(dnProp, "distinguishedName");
			ouDN = StrUtil.getContainerDNFromDN(distinguishedName);
			objectName = StrUtil.getString(dnProp, "name");
			if(removeProps.containsKey("removeProxyAddresses"))
			{		
			    /*  Make sure primary is not removed    */
			    checkAndRemovePrimaryProxyAddr(removeProps,dnProp);
			}		    
		    }
		}
		else if(objectName.equals(""))
		{
			    // With no lookup and no name from the CSV, the name is taken from the DN.
			    objectName = StrUtil.getNameFromDN(distinguishedName);	
		}
		

		// Each escape character found in userName gets one backslash in front. The Java literal
		// "\\\\" is two backslashes in the string, which replaceAll's replacement syntax reduces
		// to one literal backslash. Each character also serves as replaceAll's regular-expression
		// pattern.
		String [] ESCAPE_CHARACTERS = UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS;
		for (String string : ESCAPE_CHARACTERS) {
		    if(userName.contains(string))
		    {
			mgmtLog.log(Level.FINE,"replacing.... "+string);
			userName = userName.replaceAll(string, "\\\\"+string);
			mgmtLog.log(Level.FINE,"replaced userName "+userName);
		    }
		}
		
		
		
		// logProps gathers the row's lists; customList is added to it only when a modification is
		// attempted.
		Hashtable logProps  = new Hashtable();
		logProps.put("domainName",domainName);
    		logProps.put("userName",userName);    		
    		logProps.put("propList",propList);
    		logProps.put("modifyList",modifyList);
    		logProps.put("winNTAttributeList" , winNTAttributeList);
    		logProps.put("groupList",groupList);
    		
		// The audit object row is created before any change, so object_id is in audit_info even
		// when the license is exceeded or a step fails. The same id later goes to
		// auditComputerModification and addDelayedTask.
		Long object_id = HDTAuditUtil.fillAuditObjDetails( (Long) audit_info.get("audit_id") , objectName , computerGuid,
				domainName ,
				auditDataObj ,
				objType);
				audit_info.put("object_id" , object_id);
				audit_info.put("objectName" , objectName);
				if(props.get("manager") != null){audit_info.put("manager" , manager);}
    		// Setting isClearIfEmpty also makes removeProps non-empty, which counts as a change in
    		// the checks below.
    		if(removeMemberOf)
    		{
    		    removeProps.put("isClearIfEmpty", removeMemberOf);
    		}
		
		Properties prop = new Properties();
    		boolean isSendNotification = false;
		// When the license is exceeded, no directory change is made and a WARNING row is added
		// instead.
		if(!isLicenseExceeded){
			try{	
			    
				if (unAuthorizedException != null) {
					throw unAuthorizedException;
				}
				// Custom attributes are authorization-checked inside the guarded block, so a
				// failure here becomes this row's SEVERE status rather than leaving modifyObject.
				removeUnAuthorizedProps(customList);
				checkRemovePropsSelected(removeProps);
				 
				// The !removeMemberOf test matters because removeProps already holds
				// isClearIfEmpty whenever removeMemberOf is set.
				if(propList.size() == 0 && groupList.size() == 0 && !removeMemberOf && removeProps != null && !removeProps.isEmpty()) /// If only Remove groups/proxyAddresses is selected from the selected attributes list
				{
				    removeProps.put("HasRemoveProps",true);
				}
				String CREATION_STATUS = "SUCCESS";
				// A lookup that found nothing sets SEVERE with the not-exist-or-access-denied
				// message. The local CREATION_STATUS then blocks every modification step below,
				// but the audit and status row are still written.
				if (adCallNeeded || isOUDelegation)
				{
			    	    if (userAttributeList != null && userAttributeList.size() > 0)
				    {
					Properties dnProp = (Properties) userAttributeList.get(0);
					ArrayList<Hashtable> totalAttributeProps = ReportAttributesUtil.getAttributeProps(new String[]{"removeMemberOf"}, "ATTRIB_LDAP_NAME", "computer");
					// The action id for group removal is the MODIFY_ID of the computer
					// removeMemberOf attribute definition. removeUnAuthorizedGroups runs only in
					// clear-all mode, using the memberOf values fetched above.
					Long actionId = (Long)totalAttributeProps.get(0).get("MODIFY_ID");
					if (removeProps.containsKey("removeMemberOf") && isRemoveAllGroups)
					{
					    removeUnAuthorizedGroups(removeProps, dnProp, loginId, domainName, actionId);
					}
					// The looked-up DN, sAMAccountName and name feed the delayed tasks, the rename
					// and the move below.
					distinguishedName = StrUtil.getString(dnProp, "distinguishedName");
					samAccountName = StrUtil.getString(dnProp, "sAMAccountName");
					name = StrUtil.getString(dnProp, "name");
				    }
				    else
				    {
					prop.setProperty("CREATION_STATUS", "SEVERE");
					prop.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.common.statmsg.object_not_exist_access_denied"));
					prop.setProperty("CREATION_IMAGE","/images/error_icon.gif");
					prop.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
					CREATION_STATUS = prop.getProperty("CREATION_STATUS");
				    }
				}		
				ArrayList ouList = null;
				// With OU-based delegation the authorized OUs are the keys of a per-domain
				// HashMap; otherwise the per-domain value is the list itself. A domain with no
				// entry leaves ouList null, so the domain root is searched.
				if(isOUDelegation)
					{ 
					    HashMap ouMap = (HashMap)authorizedDomainOUHash.get(domainName);
					    if(ouMap != null)
					    {
						ouList =new ArrayList(ouMap.keySet());
					    }
					    
					}
					else{		
						ouList = (ArrayList)authorizedDomainOUHash.get(domainName);
					}
				// These three calls run before the modify call; a true hasDelayedTask alone is
				// enough to count the row as having changes.
				processRemoveProps(removeProps);
				boolean hasDelayedTask=this.processDelayedTasks(groupList,removeProps,distinguishedName, samAccountName,this.requestId,this.reportId);
				updatePrimaryGroupInfo(propList,groupList,removeProps,removeMemberOf);		
				
		    		if(!CREATION_STATUS.equalsIgnoreCase("SEVERE") && (propList.size() > 0 || groupList.size() > 0 || customList.size() > 0 || removeMemberOf || removeProps.size() > 0 || hasDelayedTask))    			
				{
					logProps.put("customList",customList);
					if(ouList != null && ouList.size() != 0)
					{

					// Each authorized OU is tried as the search base in list order. Both exits of
					// the non-SEVERE branch break, so at most one OU is modified, and if every OU
					// fails prop keeps the status of the last one. Example: with OUs [A, B], a
					// SEVERE result for A moves the loop on to B, which is modified and ends it.
					for( int i = 0; i < ouList.size(); i++)
					{
					NativeError error =ADHandler.searchAndModifyComputer(domainName , loginId , (String)ouList.get(i) , searchString ,StrUtil.getContainerDNFromDN(distinguishedName) , propList, groupList, removeProps);
					prop = getBulkComputerErrorMessage(domainName , searchString,groupList,error,userName,distinguishedName);
					 CREATION_STATUS = prop.getProperty("CREATION_STATUS");
					// Notification for standard changes is flagged only for a non-SEVERE result
					// with something in propList, groupList or removeProps.
					if(!CREATION_STATUS.equalsIgnoreCase("SEVERE") && (!propList.isEmpty() || !groupList.isEmpty() || !removeProps.isEmpty()) )
					{
					    isSendNotification = true;					    
					}	
					if(!CREATION_STATUS.equalsIgnoreCase("SEVERE"))
					{
					if(!customList.isEmpty())
					{
					// When custom attributes are the only change, the first call's success text is
					// dropped so the custom-attribute result decides the message.
					if(propList.isEmpty() && groupList.isEmpty() && removeProps.isEmpty())
						{prop.remove("CREATION_MESSAGE");	}				
					// Sensitive attributes are removed from customList and their names returned.
					// The second call writes the rest with an empty group list and a false last
					// argument.
					ArrayList<String> removedAttributes = FcLayoutUtil.removeSensitiveAttributes(customList);
					NativeError customError =ADHandler.searchAndModifyComputer(domainName , loginId , (String)ouList.get(i) , searchString ,StrUtil.getContainerDNFromDN(distinguishedName) , customList ,new ArrayList() , false);
					AddUserErrorHandler.setBulkUserCustomAttributesError(rb, prop, customError,searchString);
					
					
					// Skipped sensitive attributes turn the row into a WARNING; their names are
					// joined by commas and appended to any existing message.
					if(!removedAttributes.isEmpty()){
				    	    String creationMessage=MessageFormat.format(rb.getString("admp.computer.modification.sensitve.custom.attributes"),String.join(",", removedAttributes));
				    	    if((prop.get("CREATION_MESSAGE")!=null)&&(!prop.get("CREATION_MESSAGE").equals(""))){
				    		creationMessage=prop.get("CREATION_MESSAGE")+creationMessage;
					    	}	
				    	    prop.put("CREATION_MESSAGE", creationMessage);
				    	    prop.setProperty("CREATION_STATUS", "WARNING");
				    	    prop.setProperty("STATUS_MESSAGE", "");
				    	    prop.setProperty("CREATION_IMAGE", "/images/alert.gif");
				    	}
					
					
					if(prop.getProperty("CREATION_MESSAGE")==null|| prop.getProperty("CREATION_MESSAGE").equalsIgnoreCase("")){
				    	    prop.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.common.statmsg.successfully_updated"));	    	    
					}
					}
					// When every list is empty and removeMemberOf is false, for instance when only
					// a delayed task or removed sensitive attributes triggered the call, the loop
					// ends without flagging a notification.
					if(propList.isEmpty() && groupList.isEmpty() && customList.isEmpty() && removeProps.isEmpty() && !removeMemberOf){
					    break;
					    }
					isSendNotification = true;
					break;
					}	    			
					}
					}
					else
					{
					// Without an authorized OU list the domain root is searched in a single
					// attempt, using the same two-call pattern as the OU loop.
					NativeError error =ADHandler.searchAndModifyComputer(domainName , loginId , defaultNamingContext , searchString ,StrUtil.getContainerDNFromDN(distinguishedName) , propList, groupList, removeProps);
					prop = getBulkComputerErrorMessage(domainName , searchString,groupList,error,userName,distinguishedName);
					 CREATION_STATUS = prop.getProperty("CREATION_STATUS");
					if(!CREATION_STATUS.equalsIgnoreCase("SEVERE") && (!propList.isEmpty() || !groupList.isEmpty() || !removeProps.isEmpty()))
					{
					    isSendNotification = true;					    
					}
					
					if(!CREATION_STATUS.equalsIgnoreCase("SEVERE"))
					{
					if(!customList.isEmpty())
					{	    			
						if(propList.isEmpty() && groupList.isEmpty() && removeProps.isEmpty())
							{prop.remove("CREATION_MESSAGE");	}				
						ArrayList<String> removedAttributes = FcLayoutUtil.removeSensitiveAttributes(customList);
						NativeError customError =ADHandler.searchAndModifyComputer(domainName , loginId , defaultNamingContext , searchString ,StrUtil.getContainerDNFromDN(distinguishedName) , customList ,new ArrayList() , false);
						AddUserErrorHandler.setBulkUserCustomAttributesError(rb, prop, customError,searchString);

						if(!removedAttributes.isEmpty()){
					    	    String creationMessage=MessageFormat.format(rb.getString("admp.computer.modification.sensitve.custom.attributes"),String.join(",", removedAttributes));
					    	    if((prop.get("CREATION_MESSAGE")!=null)&&(!prop.get("CREATION_MESSAGE").equals(""))){
					    		creationMessage=prop.get("CREATION_MESSAGE")+creationMessage;
						    	}	
					    	    prop.put("CREATION_MESSAGE", creationMessage);
					    	    prop.setProperty("CREATION_STATUS", "WARNING");
					    	    prop.setProperty("STATUS_MESSAGE", "");
					    	    prop.setProperty("CREATION_IMAGE", "/images/alert.gif");
					    	}
									    
						if(prop.getProperty("CREATION_MESSAGE")==null|| prop.getProperty("CREATION_MESSAGE").equalsIgnoreCase("")){
					    	    prop.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.common.statmsg.successfully_updated"));	    	    
						}
					}
					if(!propList.isEmpty() || !groupList.isEmpty() || !customList.isEmpty()  || !removeProps.isEmpty() || removeMemberOf ){
				    	    isSendNotification = true;
					}
					}    			
					}
				}
		    		// Cross-domain group changes run after the in-domain modify and only when it
		    		// was not SEVERE. An error is appended with " , " and styled red, but
		    		// CREATION_STATUS is not changed. The success values are set only when prop
		    		// has no status at all, for example when no in-domain change was attempted.
		    		if (!CREATION_STATUS.equalsIgnoreCase("SEVERE"))
				{
				    if (toBeRemovedGroups.size() > 0)
				    {
					// remove the groups from other domain
					String errorMessage = processCrossDomainRemoveGroups(distinguishedName);
					if(!errorMessage.isEmpty())  
					{
					    StringBuilder message = new StringBuilder();
					    if(prop.getProperty("CREATION_MESSAGE") != null){
						message.append(prop.getProperty("CREATION_MESSAGE")) ;
						if(message.length() > 0){
						    message.append(" , ");
						}
					    }
					    message.append(MessageFormat.format(rb.getString("admp.mgmt.fc_layout.error_while_removing_group"), errorMessage));
					    prop.setProperty("CREATION_MESSAGE", message.toString());
					    prop.setProperty("CREATION_IMAGE","/images/error_icon.gif");
					    prop.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");			    
					}
					else if ( !prop.containsKey("CREATION_STATUS") )
					{
					    if(prop.getProperty("CREATION_MESSAGE")==null){
						prop.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
					    }
					    prop.setProperty("CREATION_STATUS", "SUCCESS");			    		
					    prop.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
					    
					}
				    }
	                        // Adding the computer to groups of other domains follows the same
	                        // message-merging rules as the cross-domain removal above.
	                        if (otherDomainGroups.size() > 0)
				    {
					    // add the computer to other domain groups
					
					    String errorMessage = addToCrossDomainGroups(distinguishedName);
					    if(!errorMessage.isEmpty())  
					    {
							StringBuilder message = new StringBuilder();
							if(prop.getProperty("CREATION_MESSAGE") != null){
							    message.append(prop.getProperty("CREATION_MESSAGE")) ;
							    if(message.length() > 0){
								message.append(" , ");
							    }
							}
							message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.err_msg_other_domain_groups"), errorMessage));
							prop.setProperty("CREATION_MESSAGE", message.toString());
							prop.setProperty("CREATION_IMAGE","/images/error_icon.gif");
							prop.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");			    
				    }
				    else if ( !prop.containsKey("CREATION_STATUS") )
				    {
				    	    if(prop.getProperty("CREATION_MESSAGE")==null){
								prop.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
				    	    }
						prop.setProperty("CREATION_STATUS", "SUCCESS");			    		
						prop.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
				    }	
				    }		                
				}
		    		// Later steps are still gated by the local CREATION_STATUS, which the
		    		// cross-domain errors above leave unchanged.
		    		if(!CREATION_STATUS.equalsIgnoreCase("SEVERE"))
		    		{
					try{
						// preventDeletion is a Boolean in props. True protects the computer and,
						// unless its container is the domain root, calls updateParent on that
						// container; false removes protection from the computer only. Either way
						// the row is marked SUCCESS, replacing an earlier WARNING.
						if(props.get("preventDeletion") != null)
						{					    
							Properties grpList = new Properties();					    
							grpList.put("ATTRIB_LDAP_NAME","preventDeletion");					    
							grpList.put("ATTRIB_DISP_NAME" , rb.getString("admp.common.attrib_disp_name.prevent_deletion"));
							grpList.put("ATTRIB_VALUE_COUNT" , new Long(1));
							if((Boolean)props.get("preventDeletion"))
							{
								grpList.put("ATTRIB_VALUE","true");
								String rootName = StrUtil.getContainerDNFromDN(distinguishedName);
								updatePreventDeletion(distinguishedName,"add");	 
								if(!rootName.equalsIgnoreCase(defaultNamingContext))
								{	
									updateParent(rootName);
								}
							}
							else
							{
								grpList.put("ATTRIB_VALUE","false");
								updatePreventDeletion(distinguishedName,"delete");	
							}
							propList.add(grpList);
							if(prop.getProperty("CREATION_MESSAGE") == null)	
							{
								prop.setProperty("CREATION_MESSAGE" , rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
							}
							prop.setProperty("CREATION_STATUS" , "SUCCESS");
							prop.setProperty("CREATION_MESSAGE_STYLE" , "blacktxt1");
							isSendNotification = true;
						}
				    			
					}
					catch(Exception e)
					{
						prop.setProperty("CREATION_MESSAGE" , e.getMessage());
						prop.setProperty("CREATION_STATUS" , "SEVERE");		
						prop.setProperty("CREATION_MESSAGE_STYLE" , "redtxtbold");		
					}
					
					// Renaming runs only when the name column is selected and a new name is given.
					// On success, name and the DN are updated through
					// StrUtil.updateFullNameToExistingDN so the move step below uses the renamed
					// object's DN.
					if(checkSelected("name")  && userName!=null && !userName.equals("")){
					    mgmtLog.log(Level.INFO,"Modifying Name Attribute :"+userName+" for the Computer : "+distinguishedName);
					    try{
					    	ADHandlerForMgmt.modifyUserFullName(domainName , loginId , distinguishedName , userName , null);
							name=userName;	 	
							distinguishedName = StrUtil.updateFullNameToExistingDN(distinguishedName, userName);
							Properties nameProp = new Properties();
							
							nameProp.put("ATTRIB_LDAP_NAME","name");
							nameProp.put("ATTRIB_DISP_NAME",rb.getString("admp.common.attrib_disp_name.full_name"));
							nameProp.put("ATTRIB_VALUE_COUNT",1L);
							nameProp.put("ATTRIB_VALUE",userName);				
							propList.add(nameProp);
							prop.setProperty("CREATION_STATUS", "SUCCESS"); 
							if(prop.getProperty("CREATION_MESSAGE")!=null)
							{
							    prop.setProperty("CREATION_MESSAGE", prop.getProperty("CREATION_MESSAGE")+ " "+rb.getString("client.csv.CSVComputerListener.sucessfully_updated_the_computer"));
							}
							else{
							    prop.setProperty("CREATION_MESSAGE",rb.getString("client.csv.CSVComputerListener.sucessfully_updated_the_computer"));
							}
								isSendNotification = true;		
								prop.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
						}catch (Exception le){
							le.printStackTrace();
							StringBuffer message = new StringBuffer();
							if(prop.getProperty("CREATION_MESSAGE") != null){
							    message.append(prop.getProperty("CREATION_MESSAGE")) ;
							    if(message.length() > 0){
								message.append(" , ");
							    }
							}
							message.append(MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_computers.statmsg.error_modifying_fullname"), getCSVErrorText(le)));
							prop.setProperty("CREATION_MESSAGE", message.toString());
							prop.setProperty("CREATION_STATUS","SEVERE");	
							prop.setProperty("CREATION_IMAGE","/images/error_icon.gif");
							prop.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
						}
						// This name entry is added after the try and catch, so the audit records
						// the requested name whether or not the rename succeeded.
						Properties nameProp = new Properties();
						
						nameProp.put("ATTRIB_LDAP_NAME","name");
						nameProp.put("ATTRIB_DISP_NAME",rb.getString("admp.common.attrib_disp_name.full_name"));
						nameProp.put("ATTRIB_VALUE_COUNT",1L);
						nameProp.put("ATTRIB_VALUE",userName);				
						propList.add(nameProp);
		    		}
		    	
					  if(checkSelected("ouName")){     
					if(!distinguishedName.equals("")){						    		
						// objectOUName keeps the CSV OU value before checkAndCreateParent may
						// replace it; it is what audit_info reports as OUName.
						String OUName = props.getProperty("OUName");
					objectOUName = OUName;
					if(OUName != null && !OUName.equals("")){
					    String oldDistinguishedName = null;
		    			    /**
					     * A missing parent OU is created only when the technician may create OUs
					     */
					    boolean isCreateNewOUActionAuthorized = false;
					    if(ClientUtil.checkAuthorization(domainVsIds, domainName, DelegationUtil.CREATE_OU_ACTION_ID.longValue()))
					    {
						isCreateNewOUActionAuthorized = true;
					    }
					    // A null return keeps the CSV OU value; the move is still attempted and
					    // any failure is reported by the catch below.
					    String processedOUName = MgmtUtil.checkAndCreateParent(domainName, OUName, loginId, isCreateNewOUActionAuthorized);
					    if(processedOUName!= null)
					    {
						OUName = processedOUName;
					    }
					    else {
						mgmtLog.log(Level.INFO,"Seems given dn format is not valid DN or logged user doesn't have to create new option, so Move to container option might be fail "+isCreateNewOUActionAuthorized);
					    }
                            			// name is still empty when neither the lookup nor the
                            			// rename supplied one, so it is taken from the DN.
                            			if(name.equals("")){
		    					name = StrUtil.getNameFromDN(distinguishedName);			    				
		    			}
					    // Example: name "PC01" and OUName "OU=Sales,DC=corp,DC=local" give
					    // "CN=PC01,OU=Sales,DC=corp,DC=local". A computer already at that DN is
					    // not moved and gets no message. The comparison is case-sensitive, so a DN
					    // differing only in case is moved anyway.
					    String newdistinguishedName = "CN="+name+","+OUName;
					    if(!distinguishedName.equals(newdistinguishedName)){
						// oldDistinguishedName is given the destination DN; the audit below reads
						// the source OU from distinguishedName and the destination OU from it.
						oldDistinguishedName = newdistinguishedName;
						try{
					    	    mgmtLog.log(Level.INFO,"Move container option selected - SourceDN "+distinguishedName+" Destination DN : "+OUName);
					    	    ADHandlerForMgmt.moveObject(domainName , loginId , distinguishedName , OUName);
					    	    // Delayed tasks get the destination DN only after moveObject
					    	    // returns without throwing.
					    	    updateDNForDelayedTasks(newdistinguishedName);
								if(prop.getProperty("CREATION_MESSAGE")==null){
								prop.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
					    	    	}
								prop.setProperty("CREATION_STATUS",  "SUCCESS"); 
				        		prop.setProperty("CREATION_MESSAGE_STYLE",  "blacktxt1");	
				        		isSendNotification = true;					
							// The move is audited as a two-value "container" entry of HTML
							// fragments: the labelled source OU and the labelled destination OU.
							ArrayList moveUserAudit = new ArrayList();					    
							if(oldDistinguishedName != null)
							{							
								String ouname = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
								String movedFrom=  "<B>"+rb.getString("admp.mgmt.common.text.move_from")+" : </B><br/>"+ouname;
								ouname = DirectoryObjectUtil.getOUNameFromDN(oldDistinguishedName);
								String movedTo = "<br/><B>"+rb.getString("admp.mgmt.common.text.move_to")+" : </B><br/>"+ouname;
								moveUserAudit.add(movedFrom);
								moveUserAudit.add(movedTo);
							}
							if(!moveUserAudit.isEmpty())
							{
								Properties movedList = new Properties();						
								movedList.put("ATTRIB_LDAP_NAME", "container");
								movedList.put("ATTRIB_VALUE_COUNT", 2L );
								movedList.put("ATTRIB_VALUE", moveUserAudit);
								propList.add(movedList);	
							}
					    }catch (Exception le){
					    	// A move failure appends a generic move error naming the computer
					    	// object type, not the exception text, and marks SEVERE.
					    	le.printStackTrace();
							StringBuffer message = new StringBuffer();
							if(prop.getProperty("CREATION_MESSAGE") != null){
							    message.append(prop.getProperty("CREATION_MESSAGE")) ;
							    if(message.length() > 0){
								message.append(" , ");
							    }
							}
							message.append(MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_moving_objects"), rb.getString("admp.mgmt.fc_layout_common.text_computer")));
							prop.setProperty("CREATION_MESSAGE", message.toString());
							prop.setProperty("CREATION_STATUS","SEVERE");	
							prop.setProperty("CREATION_IMAGE","/images/error_icon.gif");
							prop.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
					    }
							}
				    
				}
		    	else
				{
		    	    mgmtLog.log(Level.INFO,"OUName is selected as toBeUpdateAttributeList but value might not be provided in csv file or HDT is not authorized to use this OU");
		    	    StringBuffer message = new StringBuffer();
					if(prop.getProperty("CREATION_MESSAGE") != null){
					    message.append(prop.getProperty("CREATION_MESSAGE")) ;
					    if(message.length() > 0){
						message.append(" , ");
					    }
					}
					message.append(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_unauth_OU"));
					prop.setProperty("CREATION_MESSAGE", message.toString());
					prop.setProperty("CREATION_STATUS","SEVERE");	
					prop.setProperty("CREATION_IMAGE","/images/error_icon.gif");
					prop.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
				}
			}
					  }
					mgmtLog.log(Level.INFO,"userIndex from Listener"+userIndex);
					prop.setProperty("userName" ,userName);
		    		}
		    		
				}            
		    	catch(Exception e){
		    	    e.printStackTrace();
					prop.setProperty("CREATION_MESSAGE" , e.getMessage() != null ? e.getMessage() : e.toString());
					prop.setProperty("CREATION_STATUS" , "SEVERE");
					prop.setProperty("CREATION_IMAGE","/images/error_icon.gif");
					prop.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
				}							
				prop.put("USER_INDEX",userIndex);
				// A row that reaches here without any message made no change and is reported as
				// SEVERE with the no-changes text.
				if(prop.getProperty("CREATION_MESSAGE")==null)
		    	{
					prop.setProperty("CREATION_STATUS" , "SEVERE");
					prop.setProperty("CREATION_MESSAGE" , rb.getString("admp.mgmt.csv_import.common.statmsg.no_changes_done_on_attribute"));		
					prop.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
		    	}
				
				// The audited memberOf list is groupList plus the DISTINGUISHED_NAME of every
				// cross-domain group, stored with ATTRIB_VALUE_COUNT 2 and the whole list as its
				// value.
				ArrayList<String> fullGroupList = new ArrayList<String>();
		    	fullGroupList.addAll(groupList);
			Enumeration e = otherDomainGroups.elements();
			while(e.hasMoreElements())
			{
				ArrayList<Properties> groups = (ArrayList)e.nextElement();
				for(Properties otherDomainGroupProps : groups)
				{
					fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
				}
			}
		    		if(fullGroupList != null && !fullGroupList.isEmpty()){
					Properties grpList = new Properties();		    	
					grpList.put("ATTRIB_LDAP_NAME","memberOf");		    	
					grpList.put("ATTRIB_DISP_NAME" , rb.getString("admp.common.attrib_disp_name.member_of"));
					grpList.put("ATTRIB_VALUE_COUNT" , 2L);
					grpList.put("ATTRIB_VALUE",fullGroupList);			
					propList.add(grpList);
				}
		    	// Clearing all groups with no group added is audited as an empty memberOf entry.
		    	if(fullGroupList != null && fullGroupList.isEmpty() && removeMemberOf){
					Properties grpMemberOfList = new Properties();		    	
					grpMemberOfList.put("ATTRIB_LDAP_NAME","memberOf");		    	
					grpMemberOfList.put("ATTRIB_DISP_NAME" , rb.getString("admp.common.attrib_disp_name.member_of"));
					grpMemberOfList.put("ATTRIB_VALUE","");			
					propList.add(grpMemberOfList);		    		    	
		    	}
		    	// A clear-all removal is audited as a message key. Otherwise the DN list plus the
		    	// cross-domain removals is stored as the list's toString. Example: ["CN=G1,DC=x"]
		    	// with a removed cross-domain group "CN=G2,DC=y" gives "[CN=G1,DC=x, CN=G2,DC=y]".
		    	if (removeProps != null && !removeProps.isEmpty())
			{
			    Properties hdtRemoveProps = new Properties();
			    if(removeProps.containsKey("removeMemberOf"))
			    {
				hdtRemoveProps.put("ATTRIB_LDAP_NAME","removeMemberOf");		    	
				// These display names are stored as the literal key strings, unlike the entries
				// above that resolve text through rb.
				hdtRemoveProps.put("ATTRIB_DISP_NAME" , "admp.mgmt.user_mgmt.grp_attribs.input.remove_frm_grp");
				ArrayList remMemberOf = (ArrayList)removeProps.get("removeMemberOf");
				if (remMemberOf.contains("true"))
				{
				    hdtRemoveProps.put("ATTRIB_VALUE","admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups");
				}
				else
				{
				    ArrayList<String> dnList = (ArrayList)removeProps.get("removeMemberOf");
				    ArrayList<String> removeGroupList = new ArrayList<String>();
				    removeGroupList.addAll(dnList);
				    e = toBeRemovedGroups.elements();
				    while(e.hasMoreElements())
				    {
					ArrayList<String> groups = (ArrayList)e.nextElement();
					for(String dnString : groups)
					{
					    removeGroupList.add(dnString);
					}
				    }
				    hdtRemoveProps.put("ATTRIB_VALUE",removeGroupList.toString());
				}			
				propList.add(hdtRemoveProps);
			    }		    	
			    // A fresh Properties keeps the proxy-address entry apart from the group entry
			    // already added to propList.
			    hdtRemoveProps = new Properties();
			    if(removeProps.containsKey("removeProxyAddresses"))
			    {
				hdtRemoveProps.put("ATTRIB_LDAP_NAME","removeProxyAddresses");
				hdtRemoveProps.put("ATTRIB_DISP_NAME" , "admp.mgmt.csv_import.common.text.remove_proxy_addresses");
				ArrayList remProxyAddr = (ArrayList)removeProps.get("removeProxyAddresses");
				if (remProxyAddr.contains("true"))
				{
				    hdtRemoveProps.put("ATTRIB_VALUE","admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups");
				}
				else
				{
				    hdtRemoveProps.put("ATTRIB_VALUE",removeProps.get("removeProxyAddresses").toString());
				}			
				propList.add(hdtRemoveProps);
			    }		    	
			}
			// Every custom table is reset to ATTRIB_VALUE_COUNT 1 before auditing, so a list value
			// such as ["a","b"] is audited with count 1 instead of 2.
			for( Hashtable customTable : customList )
			{
				customTable.put("ATTRIB_VALUE_COUNT", 1L);
			}
			// The message is never null here because of the no-changes fallback above, so the
			// delayed-task note is appended to real text.
			String status = prop.getProperty("CREATION_MESSAGE");
			if(delayedTaskDO != null && !delayedTaskDO.isEmpty())
			{
						status = status +rb.getString("admp.mgmt.delayed_task.audit_msg");
			    prop.setProperty("CREATION_MESSAGE", status);
			}
			// The audit entry, the status row and the delayed task all use the object_id created
			// by fillAuditObjDetails earlier.
			TechAuditAPI.getInstance().auditComputerModification(loginId,rb.getString("admp.mgmt.csv_imp.mod_computers.mgmtname.mod_comp_csv"),objectName,domainName,propList,customList,winNTAttributeList,status,(Long)audit_info.get("object_id") ,auditDataObj,rb);
			addRow(prop);
			addDelayedTask((Long)audit_info.get("object_id"));
		}
		else
		{	
			// Paid editions, neither free nor trial, get the not-licensed text; free and trial
			// editions get the object-limit text. No modification is audited in this branch, and
			// the held authorization exception is dropped.
			prop.setProperty("CREATION_STATUS" , "WARNING");			
			if(!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isTrailEdition()){  prop.setProperty("CREATION_MESSAGE",rb.getString("client.csv.CSVComputerListener.this_module_is_not_licensed"));	}
			else {prop.setProperty("CREATION_MESSAGE",rb.getString("client.csv.CSVComputerListener.could_not_update_more_than_100_objects_license_level_exceeded"));	}
			prop.setProperty("CREATION_IMAGE","/images/error_icon.gif");			
			prop.setProperty("CREATION_MESSAGE_STYLE","blacktxt1");
			prop.put("USER_INDEX",userIndex);	
			prop.setProperty("userName" ,userName);
			addRow(prop);			
		}			
		// audit_info is returned to the caller with the final message, the OU name and the
		// notification flag. OUName is the requested move destination when one was given,
		// otherwise the OU of the final DN.
		audit_info.put("error_msg",prop.getProperty("CREATION_MESSAGE"));	
		if(objectOUName == null || objectOUName.isEmpty()){
		    objectOUName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);		  
		}		
		audit_info.put("OUName", objectOUName);	
		audit_info.put("send_notification",isSendNotification);
		mgmtLog.log(Level.INFO , "After Computer Updation");
	}
    
	/**
	 * Turns a NativeError into status properties, reading only errHdlr; the other parameters do
	 * not affect the result. The first key whose severity is SEVERE returns at once with only its
	 * message. Other messages are concatenated with no separator into a WARNING, and a null or
	 * empty error table gives SUCCESS. Example: non-severe "A" then "B" give WARNING "AB" in
	 * Hashtable enumeration order; a SEVERE "C" reached after "A" returns SEVERE with "C" alone.
	 */
	private Properties getBulkComputerErrorMessage(String domainName,String searchString,ArrayList groupList, NativeError errHdlr,String userName,String distinguishedName)
	{
	    Properties statusProps = new Properties();
	    StringBuilder messageBuilder = new StringBuilder();
	    String message = null;
	    String errorSeverity = null;
	    Hashtable errors = errHdlr.getErrors();
	    if (errors != null)
	    {
		Enumeration e = errors.keys();
		while (e.hasMoreElements())
		{
		    String key = (String)e.nextElement();
		    message =  errHdlr.getErrorMessage(key, rb);
		    errorSeverity = errHdlr.getSeverityLevel(key);
		    if (errorSeverity != null && errorSeverity.equals("SEVERE"))
		    {
			statusProps.setProperty("CREATION_STATUS",errorSeverity);
			statusProps.setProperty("CREATION_MESSAGE",message);
			statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
			return statusProps;
		    }
		    else
		    {
			messageBuilder.append(message);
		    }
			
		}
	    }
	    
	    if (messageBuilder.length() > 0)
	    {
		statusProps.setProperty("CREATION_STATUS","WARNING");
	    statusProps.setProperty("CREATION_MESSAGE",messageBuilder.toString());
	    statusProps.setProperty("CREATION_IMAGE","/images/alert.gif"); //NO I18N
	    statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
	    return statusProps;
	    }
	    
	    statusProps.setProperty("CREATION_STATUS","SUCCESS");
	    statusProps.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.csv_import.modify_computers.statmsg.successfully_modified_the_computer"));
	    statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
	    return statusProps;
	}
    
	
	
}
