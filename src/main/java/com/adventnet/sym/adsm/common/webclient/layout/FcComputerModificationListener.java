/*
 * Applies one submitted modification form to a single computer object in the directory, then
 * builds the audit record, status and notification for it. doAction stores the form containers in
 * shared fields and runs modifyComputer. modifyComputer works out which fields changed, may first
 * move the computer to another container, and then calls modifyComputerAction inside an authorized
 * container. modifyComputerAction writes the standard attributes, group additions and custom
 * attributes, then handles group removals, cross-domain groups, prevent-deletion, a custom script
 * and a rename, recording each outcome in nativeStatusProps. setStatusMsgForResponse reads that
 * state afterwards, so it must run after doAction. getADValues needs guid and domainName set
 * through their setters first, and it loads distinguishedName, fullName and memberOfList for the
 * later steps.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcComputerModificationMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class FcComputerModificationListener extends FcADMgmtListener {

	/**
	 * Name value read by fillMandatoryFields; it becomes the CN of the new DN on a move, the audit
	 * object name and the custom script's OBJECT_NAME.
	 */
	String fullName = "";
	/**
	 * Current DN of the computer; modifyComputer switches it to the new location only after
	 * moveObject succeeds, so later searches target where the object now lives.
	 */
	String distinguishedName = "";
	/**
	 * Non-empty only when a move was attempted; setStatusMsgForResponse uses it to add the "moved
	 * from / moved to" audit entry.
	 */
	String oldDistinguishedName = "";
	/**
	 * LDAP filter built in modifyComputer; it serves both as the search filter for the write and
	 * as the key for looking up results in the returned NativeError.
	 */
	String searchString = "";
	/**
	 * Object GUID set through setGuid; getADValues uses it to read the object and the audit uses
	 * it to identify the object.
	 */
	String guid = "";

	/**
	 * When non-empty, a change is applied only if the DN ends with one of these containers
	 * (case-insensitive), and the first match becomes the search base.
	 */
	ArrayList authorizedOUList = null;

	/**
	 * Group DNs to add in the computer's own domain, taken from fcNativeProperties;
	 * getSingleComputerErrorMessage also walks it to collect per-group errors.
	 */
	ArrayList groupList = null;

	/**
	 * Filled in modifyComputer with the domain, name, attribute, group and custom lists, plus the
	 * script and prevent-deletion details when present.
	 */
	Hashtable auditLogProps = new Hashtable();

	/**
	 * Custom attribute entries built from the custom fields; they are written in a second pass
	 * after the standard attributes succeed.
	 */
	ArrayList<Hashtable> customList;

	/**
	 * Form layout passed to fillModifiedFields; it is null when the eight-argument doAction is
	 * used.
	 */
	FcLayout executeFormLayout = null;
	/**
	 * Extra field values merged into the LDAP-name-to-value map through getLdapVsValuesFromAD.
	 */
	Properties fieldValueList = new Properties();
	/**
	 * Output of the custom script, exposed as a request attribute; it stays empty when the script
	 * does not run.
	 */
	String customScriptResult = "";

	/**
	 * Prevent-deletion state read from the object's ACEs in getADValues, and only when that
	 * attribute is requested.
	 */
	boolean preventDeletion = false;

	/**
	 * Attributes returned by getMandatoryFields so callers can ask for them along with the form's
	 * own attributes.
	 */
	String mandatoryFields[] = {"name", "sAMAccountName", "distinguishedName", "msNPAllowDialin", "managedBy"};

	/**
	 * Same as the nine-argument form with no separate form layout.
	 */
	public void doAction(Long creationId,String domainName,FcLayout executeLayout,FcFormDataContainer fromClientData
			,FcFormDataContainer userData,FcFormDataContainer adData,FcIamApps fcIamApps,Long loginId){

		doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId, null);
	}
	/**
	 * Stores every container in shared fields before modifyComputer runs, because modifyComputer
	 * and its helpers read them from the instance rather than from parameters.
	 */
	public void doAction(Long creationId,String domainName,FcLayout executeLayout,FcFormDataContainer fromClientData
			,FcFormDataContainer userData,FcFormDataContainer adData,FcIamApps fcIamApps,Long loginId,FcLayout executeLayoutForm){
		this.creationId = creationId;
		this.executeLayout = executeLayout;
		this.fromClientData = fromClientData;
		this.userData = userData;
		this.adData = adData;
		this.loginId = loginId;
		this.executeFormLayout = executeLayoutForm;
		// Object type used when audit object details are filled in setStatusMsgForResponse.
		objectType = "computer";
		modifyComputer();
	}

	public void setFieldValueList(Properties fieldValue){
		this.fieldValueList = fieldValue;
	}

	public void setGuid(String guid){this.guid = guid;}
	public String getGuid(){return guid;}

	/**
	 * Builds a new list on each call, so callers can change it without touching the array.
	 */
	public ArrayList getMandatoryFields(){	
		ArrayList ar = new ArrayList();
		Collections.addAll(ar, mandatoryFields);
		return ar;
	}

	public void setDomainName(String domainName){this.domainName = domainName;}
	public void setLoginId(Long loginId){this.loginId = loginId;}
	public void setAuthorizedOUList(ArrayList authorizedOUList){this.authorizedOUList = authorizedOUList;}

	/**
	 * Reads the requested attributes for guid in domainName, loads the DN, name and group state
	 * through fillMandatoryFields, and then lets each field's component fill itself from the
	 * values. Any failure is printed and swallowed, which can leave adDataContainer partly filled.
	 */
	public void getADValues(Long templateCategoryId,FcFormDataContainer fcLayoutTabFields,FcFormDataContainer adDataContainer,Long loginId){
		try{
			ArrayList attribList = FcExecuteFormFlow.getLDAPNames(templateCategoryId, fcLayoutTabFields);
			Properties valuesList = FcExecuteFormFlow.getObjectProperties(guid, domainName, loginId, attribList, fcLayoutTabFields);
			fillMandatoryFields(valuesList);
			// The prevent-deletion lookup needs a known DN, so it runs only after
			// fillMandatoryFields. Its boolean is stored as a one-element list of "true"/"false",
			// the same shape as the other attribute values.
			if(attribList.contains("preventDeletion") && distinguishedName!=""){
				preventDeletion = ADHandler.getACEsFromDN(domainName, this.loginId, distinguishedName, "preventDeletion", "");
				ArrayList temp = new ArrayList();
				temp.add(String.valueOf(preventDeletion));
				valuesList.put("preventDeletion", temp);
			}
			fillADValues(fcLayoutTabFields, adDataContainer, valuesList, loginId, true);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Hands each form field's component the read values plus a context holding the domain, login,
	 * authorization object and authorized group details, so the component can set its own value
	 * from the directory data.
	 */
	public void fillADValues(FcFormDataContainer fcFormDataContainer,FcFormDataContainer adDataContainer,Properties valuesList,Long loginId,boolean showADValue){
		try {
			Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
			while(e.hasMoreElements()){
				FcLayoutField fcLayoutField = e.nextElement();
				Properties prop = new Properties();
				prop.put("domainName", domainName);
				prop.put("loginId", loginId);
				if(authObject!=null){
					prop.put("authObj", authObject);
				}
				prop.put("groupDetailsTable", groupDetailsTable);

				// For components with id 42 or 62, when a primary group was read and memberOfList
				// is built, the component gets the filtered memberOfList (authorized groups plus
				// primary group) instead of the raw memberOf values.
				if(valuesList.containsKey("primaryGroupID") && memberOfList != null && (fcLayoutField.getComponentId().longValue() == 42L || fcLayoutField.getComponentId().longValue() == 62L)) {
					Properties tempProp = new Properties();
					tempProp.put("memberOf", memberOfList);
					tempProp.put("primaryGroupID", valuesList.get("primaryGroupID"));

					fcLayoutField.getIComponent().setValuesFromAD(fcLayoutField, adDataContainer, tempProp, prop, showADValue);
				}
				else {
					fcLayoutField.getIComponent().setValuesFromAD(fcLayoutField, adDataContainer, valuesList, prop, showADValue);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Takes the first value of distinguishedName and name, then rebuilds the group state.
	 * memberOfScope is unboxed to int, so if it is missing an exception is thrown and caught:
	 * setMemberOfValues is skipped, while the DN and name are already set.
	 */
	public void fillMandatoryFields(Properties valuesList){
		try{

			ArrayList distinguishedNameValueList = (ArrayList)valuesList.get("distinguishedName");
			if(distinguishedNameValueList!=null){
				distinguishedName = (String)distinguishedNameValueList.get(0);
				fcNativeProperties.setDN(distinguishedName);
			}

			ArrayList fullNameValueList = (ArrayList)valuesList.get("name");
			if(fullNameValueList!=null){
				fullName = (String)fullNameValueList.get(0);
			}

			ArrayList list = (ArrayList)valuesList.get("memberOf");
			ArrayList primaryGrpList = (ArrayList)valuesList.get("primaryGroupID");
			// Converted to a scope string by getScopeFromDataLevel before the group lookups.
			int dataLevel = (Integer)valuesList.get("memberOfScope");
			setMemberOfValues(list, primaryGrpList, dataLevel);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Replaces memberOfList with the DNs of those member groups that the login may manage for the
	 * add-group action in the given scope, and keeps their details in groupDetailsTable. The
	 * primary group is then resolved from its RID and added if not already present. memberOfList
	 * is only rebuilt when MemberOfList is non-null.
	 */
	public void setMemberOfValues(ArrayList MemberOfList, ArrayList primaryGrpList, int dataLevel) {
		String scope = getScopeFromDataLevel(dataLevel);
		if (MemberOfList != null) {
			Hashtable authorizedGroupList = new Hashtable();
			memberOfList = new ArrayList();
			String[] columns = new String[]{ "DOMAIN_NAME", "OBJECT_GUID", "DISTINGUISHED_NAME", "SID_STRING", "GROUPTYPE", "GROUP_NAME"};
			// Lists of more than 40 group DNs go through loadMemberOfData; shorter lists are
			// resolved through GroupHandler.getGroupsPropFromDN. Both return a table of group
			// properties keyed by a string.
			if (MemberOfList.size() > 40) {
				authorizedGroupList = loadMemberOfData(MemberOfList, scope, FcExecuteActionConstants.computerModificationAddGrpActionId, authObject);
			} else {
				authorizedGroupList = GroupHandler.getGroupsPropFromDN(domainName, loginId, MemberOfList, FcExecuteActionConstants.computerModificationAddGrpActionId, authObject, scope);
			}
			// Hashtable key order is unspecified, so memberOfList does not keep the order of the
			// memberOf values.
			Iterator iter = authorizedGroupList.keySet().iterator();
			while(iter.hasNext()) {
				String key = (String)iter.next();
				Properties properties = (Properties)authorizedGroupList.get(key);
				memberOfList.add((String)properties.get("DISTINGUISHED_NAME"));
			}
			groupDetailsTable = authorizedGroupList;
		}
		if(primaryGrpList != null) {
			// Only the first value counts as the primary group RID; its DN is also kept in
			// adPrimaryGroupDN.
			String primaryGroupRID = (String)primaryGrpList.get(0);
			Properties defaultprops = GroupHandler.getGroupDetailsFromRID(primaryGroupRID,domainName);
			if(!memberOfList.contains((String)defaultprops.get("Distinguished_Name"))) {
				memberOfList.add((String)defaultprops.get("Distinguished_Name"));
			}
			adPrimaryGroupDN = (String)defaultprops.get("Distinguished_Name");
		}
	}	

	/**
	 *<p>	Calls FcExecuteFormFlow.fillModifiedFields() method to fill modifiedFieldsContainer.
	 *<p>	Removes the custom fields from modifiedFieldsContainer
	 *<p>	Store all adsm supported attributes (adsmFieldProperties) to fcNativeProperties Object.
	 *<p>	Store custom attributes (custom Properties) to customList object.
	 *<p> 	Call ADHandler.searchAndModifyComputer() method to modify computer attributes.
	 *<p>	Set nativeStatusProps to map the status of modification
	 **/
	public void modifyComputer(){
		// Any exception below is logged and swallowed, so nativeStatusProps keeps whatever the
		// steps before the failure set.
		try{

			mgmtLog.log(Level.INFO," FcComputer Modification Started ");
			setSourceAction("admp.workflow.create_request.sub_category.computer_modification");
			// Assumes changes exist; it is cleared only in the branch that finds nothing to write.
			isChangesFound = true;
			String STATUS_MESSAGE = "";

			//==========================================
			//process the modified details 
			//==========================================
			FcFormDataContainer modifiedFieldsContainer = new FcFormDataContainer();
			// Compares the client values with the directory values and puts only the changed
			// fields into modifiedFieldsContainer.
			FcExecuteFormFlow.fillModifiedFields(FcExecuteActionConstants.computerModificationTemplateCategoryId, modifiedFieldsContainer,fromClientData,adData, rb, null,loginId,guid,domainName,executeFormLayout,this);

			//========================================================
			//remove the custom fields from modifiedFieldsContainer 
			//========================================================
			FcFormDataContainer customFieldsContainer = new FcFormDataContainer();
			// From here on, standard and custom fields take separate paths: standard ones go into
			// fcNativeProperties, custom ones into customList.
			customFieldsContainer.splitCustomFields(modifiedFieldsContainer);

			//================================================
			//Used to update the modified fields to attribute
			//================================================
			FcComputerModificationMgmtHandler.getInstance().updateFieldsAttributes(modifiedFieldsContainer);

			//================================================
			//Used to update the modified Custom fields to attribute
			//================================================
			FcComputerModificationMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);

			// When memberOf changed but no memberOf baseline is loaded in adData, only the field
			// under key 520 is re-read from the directory. This way group additions and removals
			// are worked out against current membership.
			if(isFieldModified("memberOf",modifiedFieldsContainer) && (!isFieldModified("memberOf",adData))){
				FcFormDataContainer tempModFieldsContainer = new FcFormDataContainer();
				tempModFieldsContainer.put(Long.valueOf(520L), modifiedFieldsContainer.get(Long.valueOf(520L)));
				getADValues(FcExecuteActionConstants.computerModificationTemplateCategoryId, tempModFieldsContainer, adData, loginId);
			}
			//================================================
			//Used to update the all fields to attribute
			//================================================
			FcComputerModificationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);

			//=============================================================
			//Used to update the modified fields value to attribute value
			//=============================================================
			FcComputerModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(modifiedFieldsContainer);

			//=============================================================
			//Used to update the modified Custom field value to attribute value
			//=============================================================
			FcComputerModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);

			//========================================================================================================
			//Used to update the all fields value to attribute value
			//========================================================================================================
			FcComputerModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);

			//====================================================================
			//prepare the final inputs which will be passed to the native method
			//====================================================================
			Properties domainProp = new Properties();
			domainProp.put("domainName", domainName);

			// Builds an LDAP-name-to-value map from every client field; the call below then
			// combines it with fieldValueList and its result replaces this map.
			Properties ldapVsValueProps = FcComputerModificationMgmtHandler.getInstance().getLdapVsValues(fromClientData,domainProp);
			//====================================================================
			//prepare the final inputs which will be passed to the native method
			//====================================================================
			ldapVsValueProps = FcComputerModificationMgmtHandler.getInstance().getLdapVsValuesFromAD(fieldValueList, ldapVsValueProps);


			// The true flag is passed through to getCustomAttribsProperties along with the custom
			// fields and the value map.
			customList = getCustomAttribsProperties(customFieldsContainer,true,ldapVsValueProps,"computer");

			//=======================================================
			//Store the adsm supported attribute into an Object
			//=======================================================
			FcNativeProperties fcNativeProperties = this.fcNativeProperties;
			// Fills the shared fcNativeProperties (the local is the same reference) with the
			// attribute list, the props map and the same-domain and other-domain group lists that
			// the later steps read.
			addAttributeToNativeProps(modifiedFieldsContainer,fcNativeProperties, ldapVsValueProps, "computer");
			Properties props = fcNativeProperties.getProps();
			groupList = fcNativeProperties.getGroupList();
			otherDomainGroupList = fcNativeProperties.getOtherDomainGroupList();

			//Move Container Action
			if(props.get("OUName")!= null){
				String OUName = (String)props.get("OUName");

				// Checks the login's right to choose this container. On refusal it records a
				// SEVERE status and returns before anything is written.
				if(!HelpdeskUtil.isAuthorizedOU(domainName, loginId, OUName, FcExecuteActionConstants.computerModificationSelectContainerActionId, authObject)){
					Hashtable hash = new Hashtable();
					hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_computer.message_OU_failure"), OUName));
					nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
					((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
					nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
					nativeStatusProps.setProperty("STATUS_MESSAGE","");					
					nativeStatusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
					nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
					return;
				}
				// Example: fullName "PC01" and OUName "OU=Labs,DC=corp,DC=local" give
				// "CN=PC01,OU=Labs,DC=corp,DC=local". The comparison is case-sensitive, so a DN
				// that differs only in case still triggers moveObject.
				String newdistinguishedName = "CN="+ CommonUtil.escapeString(fullName,UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS)  + "," + OUName;
				if(!distinguishedName.equals(newdistinguishedName)){
					oldDistinguishedName = distinguishedName;
					try{
						ADHandlerForMgmt.moveObject(domainName, ADHandler.getDomainDetails(domainName, loginId, OUName), oldDistinguishedName, OUName);
						distinguishedName = newdistinguishedName;
						STATUS_MESSAGE = rb.getString("admp.mgmt.common.statmsg.successfully_updated");
					}catch(LocalizedException le){
						le.printStackTrace();
						Hashtable hash = new Hashtable();
						hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("usermanagement.messages.unable_modify_computer"), le.getMessage(rb)));
						hash.put("NATIVE_ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_computer.statmsg.error_moving_computer"), le.getMessage(rb)));		
						nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
						((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
						nativeStatusProps.setProperty("STATUS_MESSAGE","");
						nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
						nativeStatusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
						nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
						return;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}

			// Captured after any move, so the authorized-OU suffix test below checks the object's
			// current location.
			String searchDN = distinguishedName;
			searchString = "(&(objectClass=computer)(objectCategory=computer)(distinguishedName="
					+ CommonUtil.escapeSpecialCharacters(distinguishedName) + "))";

			mgmtLog.log(Level.INFO," Computer Modification : domainName " + domainName);
			mgmtLog.log(Level.INFO," LoginId  "+loginId);
			mgmtLog.log(Level.INFO," Computer Name :"+fullName);
			mgmtLog.log(Level.INFO," getPropsList "+fcNativeProperties.getPropList());
			mgmtLog.log(Level.INFO," modifyList "+fcNativeProperties.getModifyList());
			mgmtLog.log(Level.INFO," GroupsList "+groupList);
			mgmtLog.log(Level.INFO," OtherDomainGroupList "+otherDomainGroupList);
			mgmtLog.log(Level.INFO," customList "+customList);

			// Joins the same-domain group DNs with the DISTINGUISHED_NAME of every other-domain
			// group, so the audit lists all added groups.
			ArrayList<String> fullGroupList = new ArrayList<String>();
			fullGroupList.addAll(groupList);
			Enumeration e = otherDomainGroupList.elements();
			while(e.hasMoreElements()){
				ArrayList<Properties> groups = (ArrayList<Properties>)e.nextElement();
				for(Properties otherDomainGroupProps : groups) {
					fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
				}
			}
			//auditLog Prop
			auditLogProps.put("domainName",domainName);
			auditLogProps.put("userName", fullName);
			auditLogProps.put("propList", fcNativeProperties.getPropList());
			auditLogProps.put("modifyList", fcNativeProperties.getModifyList());
			auditLogProps.put("groupList", fullGroupList);
			auditLogProps.put("customList", customList);

			if(props.get("customScriptDetails")!= null){
				auditLogProps.put("CustomScriptDetails", (Properties)props.get("customScriptDetails"));
			}
			if(props.get("preventDeletion")!= null){
				auditLogProps.put("preventDeletion", (String)props.get("preventDeletion"));
			}
			// Delay tasks are registered against the object DN; a non-empty delayedTaskDO alone
			// counts as a change in the test below.
			Properties delayTaskProps = new Properties();
			delayTaskProps.setProperty("objDN", distinguishedName);
			processDelayTasks(fcNativeProperties,delayTaskProps);

			// Any pending attribute, group addition or removal, custom attribute, props entry or
			// delayed task means there is work to do. Otherwise SUCCESS with a "no changes"
			// message is reported and isChangesFound is cleared.
			if(fcNativeProperties.getPropList().size() > 0 || groupList.size() > 0 || customList.size() > 0 || toBeRemovedGroupList.size() > 0 || props.size() >0 || !delayedTaskDO.isEmpty()){	

				// Example: DN "CN=PC01,OU=Labs,DC=corp,DC=local" with the entry
				// "OU=Labs,DC=corp,DC=local" matches after lowercasing, and that entry becomes the
				// search base. If no entry matches, nothing is written and nativeStatusProps is
				// left unchanged.
				if(authorizedOUList!=null && authorizedOUList.size()!=0){

					for(int i = 0;i < authorizedOUList.size();i++){
						String dn = ((String)authorizedOUList.get(i)).toLowerCase();
						String s = searchDN.toLowerCase();
						if(s.endsWith(dn)){
							modifyComputerAction(fcNativeProperties, props, customList,(String) authorizedOUList.get(i));
							break;
						}
					}
				}else{
					// With no OU restriction, the domain's default naming context is used as the
					// search base.
					Properties properties = HDTDomainHandler.getConfiguredValues(domainName, loginId);
					String defaultNamingContext = properties.getProperty("DEFAULT_NAMING_CONTEXT");
					modifyComputerAction(fcNativeProperties, props, customList,defaultNamingContext);

				}
				String delayedTaskMsg = getSuccessMsgString();
				nativeStatusProps.setProperty("BG_TASK_MSG", delayedTaskMsg);
			}else{
				nativeStatusProps.setProperty("CREATION_STATUS","SUCCESS");				
				// Keeps a status message set earlier in this method; otherwise reports the
				// no-changes text.
				STATUS_MESSAGE = (STATUS_MESSAGE.equals("")?rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found"):STATUS_MESSAGE);
				nativeStatusProps.setProperty("STATUS_MESSAGE",STATUS_MESSAGE);
				nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");				
				isChangesFound = false;
			}
		}
		catch(Exception e){
			mgmtLog.log(Level.SEVERE,"Native Exception : "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Writes the changes in a fixed order and builds nativeStatusProps along the way: standard
	 * attributes and groups first, then custom attributes, group removals, other-domain groups,
	 * prevent-deletion, the custom script and finally the rename. Errors are caught, logged and
	 * leave the status as built so far.
	 */
	private void modifyComputerAction(FcNativeProperties fcNativeProperties, Properties props, ArrayList customList, String containerDN){
		Properties domainProp = new Properties();
		domainProp.put("domainName", domainName);
		FcComputerModificationMgmtHandler.getInstance().getLdapVsValues(fromClientData,domainProp);
		try{
			// One search-and-modify call finds the computer with searchString under containerDN
			// and applies the standard attributes plus the groups to add.
			statusObject  = ADHandler.searchAndModifyComputer(domainName,loginId, containerDN, searchString, StrUtil.getContainerDNFromDN(distinguishedName), fcNativeProperties.getPropList(), groupList,false);
			// Replaces nativeStatusProps entirely with the result of this first write; every later
			// step adds to or changes this new set.
			nativeStatusProps = getSingleComputerErrorMessage(statusObject);
			String CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
			
			// Custom attributes are written only when the standard write was not SEVERE.
			if(!(CREATION_STATUS.equalsIgnoreCase("SEVERE"))){
				
				// Removes the entries that FcLayoutUtil treats as sensitive from customList and
				// returns their names, so they are skipped and reported instead of written.
				ArrayList<String> removedAttributes = FcLayoutUtil.removeSensitiveAttributes(customList);
				if(!customList.isEmpty()){
					// The second call passes an empty group list, so it writes only the remaining
					// custom attributes; its errors are merged into nativeStatusProps by
					// AddUserErrorHandler.
					NativeError customError = ADHandler.searchAndModifyComputer(domainName,loginId, containerDN, searchString, StrUtil.getContainerDNFromDN(distinguishedName),  customList, new ArrayList(),false);
					AddUserErrorHandler.setSingleUserCustomAttributesError(rb,nativeStatusProps,customError,searchString);
				}

				// CREATION_MESSAGE is reset to a list holding only this warning, and the status
				// becomes WARNING with the alert image.
				if(!removedAttributes.isEmpty()){
					ArrayList<Hashtable> messageList = (ArrayList<Hashtable>)nativeStatusProps.get("CREATION_MESSAGE");
					if(messageList==null){
						messageList = new ArrayList<Hashtable>();
					}
					Hashtable hash = new Hashtable();
					hash.put("ERROR_MESSAGE",MessageFormat.format(rb.getString("admp.computer.modification.sensitve.custom.attributes"),String.join(",",removedAttributes)));
					nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
					((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
					nativeStatusProps.setProperty("CREATION_STATUS","WARNING");
					nativeStatusProps.setProperty("STATUS_MESSAGE","");	
					nativeStatusProps.setProperty("CREATION_IMAGE","/images/alert.gif");					
				}
			}
			Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
			// Groups in the computer's own domain are removed straight away, each checked against
			// the login's manageable groups. Groups in other domains are gathered per domain
			// first. Example: the computer in a.com and a group in b.com go into the b.com bucket.
			if(!toBeRemovedGroupList.isEmpty()) {
				String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);		    
				HashMap ouAndExcludeMapForAction = null;
				// With OU delegation on, the manageable group list is narrowed to the OUs
				// delegated for the remove-group action; otherwise the map stays null.
				if(isOUDelegation) {
					ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,FcExecuteActionConstants.computerModificationRemGrpActionId,authObject);
				}
				ArrayList groupList = UserMgmtUtil.getGroupList(loginId,defaultNamingContext,ouAndExcludeMapForAction);
				Hashtable<String,ArrayList<String>> crossDomainGroups = new Hashtable<String,ArrayList<String>>();
				for(int i=0;i<toBeRemovedGroupList.size();i++) {
					String groupDN = (String) toBeRemovedGroupList.get(i);
					String groupDomainName = DomainUtil.getDomainNamefromDN(groupDN);
					if(!groupDomainName.equalsIgnoreCase(domainName)) {

						ArrayList<String> tempList = crossDomainGroups.get(groupDomainName);
						if(tempList==null) {
							tempList = new ArrayList<String>();
							crossDomainGroups.put(groupDomainName, tempList);
						}	
						tempList.add(groupDN);

					} else {
						removeCrossDomainMemberShip(groupDomainName, groupList, groupDN, distinguishedName, false);
					}
				}	
				if(!crossDomainGroups.isEmpty()){
					Long forestId = ForestHandler.getForestId(domainName);
					Enumeration e = crossDomainGroups.keys();
					while(e.hasMoreElements()) {
						String groupDomain = (String) e.nextElement();
						ArrayList<String> crossDomainList = crossDomainGroups.get(groupDomain);

						String defNC = DomainUtil.getDefaultNamingContext(groupDomain);
						if(isOUDelegation) {
							ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(groupDomain,FcExecuteActionConstants.computerModificationRemGrpActionId,authObject);
						}
						ArrayList otherDomainGroupList = UserMgmtUtil.getGroupList(loginId,defNC,ouAndExcludeMapForAction);
						Long tempForestId = ForestHandler.getForestId(groupDomain);
						boolean isCrossForest = true;
						// Domains with the same forest id are treated as cross-domain within one
						// forest; a different forest id sets isCrossForest for the removal call.
						if(forestId.equals(tempForestId)) {
							isCrossForest = false;
						}
						for(String groupDN : crossDomainList) {
							removeCrossDomainMemberShip(groupDomain, otherDomainGroupList, groupDN, distinguishedName,isCrossForest);
						}
					}
				}
			}
			// Groups in other domains are added after the main write. Any error text turns the
			// whole result SEVERE, even if the earlier writes succeeded.
			if(!this.otherDomainGroupList.isEmpty()) {
				StringBuilder otherDomainGroupError =  addToCrossDomainGroups(domainName,distinguishedName);
				if(otherDomainGroupError.length()>0) {			
					String otherDomainGroupErrorStr =  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.err_msg_other_domain_groups_str"),otherDomainGroupError.toString());
					Hashtable hash = new Hashtable();
					hash.put("ERROR_MESSAGE",otherDomainGroupErrorStr);
					if(this.nativeStatusProps.get("CREATION_MESSAGE") == null){
						this.nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
					}
					((ArrayList)this.nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
					this.nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");					
					this.nativeStatusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
					this.nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
					if(this.isBulkMgmt) {
						this.nativeStatusProps.setProperty("CREATION_MESSAGE",this.nativeStatusProps.getProperty("CREATION_MESSAGE") + " "+ otherDomainGroupErrorStr);
					}
				}
			}
			// Entries added below are appended to the list returned by getPropList, which
			// setStatusMsgForResponse passes to the audit.
			ArrayList<Hashtable> propList = this.fcNativeProperties.getPropList();
			
			// Preventing Deletion
			if(props.get("preventDeletion")!=null){
				Properties properties = HDTDomainHandler.getConfiguredValues(domainName, loginId);
				String defaultNamingContext = properties.getProperty("DEFAULT_NAMING_CONTEXT");
				Properties grpList = new Properties();
				grpList.put("ATTRIB_LDAP_NAME", "preventDeletion");
				grpList.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.prevent_deletion"));
				grpList.put("ATTRIB_VALUE_COUNT", new Long(1));

				if(Boolean.valueOf(props.get("preventDeletion").toString())){
					grpList.put("ATTRIB_VALUE", "true");
					System.out.println("this.distinguishedName: "+distinguishedName);
					String rootName = StrUtil.getContainerDNFromDN(distinguishedName);
					updatePreventDeletion(distinguishedName,"add");
					if (!(rootName.equalsIgnoreCase(defaultNamingContext))){
						updateParent(rootName);
					}
				}
				else{
					grpList.put("ATTRIB_VALUE", "false");
					updatePreventDeletion(distinguishedName,"delete");
				}
				propList.add(grpList);
			}
			
			//custom script Execute
			Properties customScriptProps = (Properties)props.get("customScriptDetails");
			if(customScriptProps != null){
				boolean ignoreWarning = (boolean)customScriptProps.get("IGNORE_WARNING");
				if((CREATION_STATUS.equalsIgnoreCase("SUCCESS") )|| 
						(ignoreWarning && CREATION_STATUS.equalsIgnoreCase("WARNING"))){
					customScriptProps.put("OBJECT_NAME", fullName);
					customScriptResult = customScriptExecution(customScriptProps);
				}
			}

			// The rename runs last, after all writes that locate the object by distinguishedName,
			// and is skipped when the status is already SEVERE. A LocalizedException is recorded
			// as SEVERE through setNativeStatusProps.
			if(props.getProperty("userName") != null && !props.getProperty("userName").equals("")){
				if(!(nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("severe"))){
					mgmtLog.log(Level.INFO,"Modifying Name Attribute :"+props.getProperty("userName")+" for the computer : "+distinguishedName);
					try{
						ADHandlerForMgmt.modifyUserFullName(domainName,loginId,distinguishedName,props.getProperty("userName"),null);
					}catch(LocalizedException le){
						le.printStackTrace();
						setNativeStatusProps(MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_computers.statmsg.error_modifying_fullname"), le.getMessage(rb)),"SEVERE","/images/error_icon.gif","redtxtbold");
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			
			mgmtLog.log(Level.INFO," Fc Computer Modification Listener finished ");
		}
		catch(Exception e){
			mgmtLog.log(Level.SEVERE,"Native Exception : "+e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * Appends one message to CREATION_MESSAGE, creating the list if needed. An empty status, image
	 * or style argument leaves the current value unchanged.
	 */
	private void setNativeStatusProps(String message,String status,String image,String messageStyle){
		ArrayList<Hashtable> messageList = (ArrayList<Hashtable>)nativeStatusProps.get("CREATION_MESSAGE");
		if(messageList==null){
			messageList = new ArrayList<Hashtable>();
		}
		Hashtable errorHash = new Hashtable();
		errorHash.put("ERROR_MESSAGE",message);
		messageList.add(errorHash);
		nativeStatusProps.put("CREATION_MESSAGE",messageList);
		if(!image.equals("")){	nativeStatusProps.setProperty("CREATION_IMAGE",image); }
		if(!status.equals("")){ nativeStatusProps.setProperty("CREATION_STATUS",status);    }
		if(!messageStyle.equals("")){ nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE",messageStyle); }

	}
	/**
	 * For each error found under searchKey, looks up its message key, puts the text into the
	 * errorKey pattern as {0} and appends the hashtable. Example: message text "Access denied"
	 * with a pattern "Could not set: {0}" gives "Could not set: Access denied". It sets the alert
	 * image but does not change CREATION_STATUS.
	 */
	public void setSingleComputerErrorMessage(NativeError errHdlr,String errorKey,String searchKey){
		ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
		ArrayList<Hashtable> errorList =  new ArrayList<Hashtable>();
		if(errHdlr.getErrorMessage(searchKey, rb)!=null){
			messageList = (ArrayList)nativeStatusProps.get("CREATION_MESSAGE");
			if(messageList==null){
				messageList = new ArrayList();
			}
			errorList = errHdlr.getErrorList(searchKey);
			for(Hashtable hashtable : errorList){
				String message = rb.getString((String)hashtable.get("ERROR_MESSAGE"));
				message = MessageFormat.format(rb.getString(errorKey), message);
				hashtable.put("ERROR_MESSAGE", message);
				messageList.add(hashtable);
			}
			nativeStatusProps.put("CREATION_MESSAGE",messageList);
			nativeStatusProps.setProperty("CREATION_IMAGE","/images/alert.gif");
		}
	}

	/**
	 * Delegates to getProperties with its first flag set to true, filling fcNativeProperties from
	 * the changed fields and the value map.
	 */
	public void addAttributeToNativeProps(FcFormDataContainer modifiedFieldsContainer,FcNativeProperties fcNativeProperties,Properties ldapVsValueProps,String objectClass) throws Exception{
			getProperties(true,modifiedFieldsContainer, fcNativeProperties, ldapVsValueProps,objectClass);
	}

	/**
	 * Sets statusProps on the request and, when anything was or could have been changed, writes an
	 * audit record. The record lists attribute, group, script, custom, name, dial-in, move and
	 * template entries, with a status text built from all messages. It then runs the delayed
	 * tasks, refreshes computer data and sends a notification. A missing or non-numeric templateId
	 * throws before the audit is saved, and the catch swallows it.
	 */
	public void setStatusMsgForResponse(HttpServletRequest request){
		try{
			request.setAttribute("statusProps", nativeStatusProps);
			// isChangesFound alone is enough; the list checks also cover a run in which it was
			// cleared.
			if(isChangesFound || (fcNativeProperties.getPropList() != null && fcNativeProperties.getPropList().size() > 0) || (fcNativeProperties.getModifyList() != null && fcNativeProperties.getModifyList().size() > 0) || (fcNativeProperties.getTsList() != null && fcNativeProperties.getTsList().size() > 0) || (fcNativeProperties.getWinNTAttributeList() != null && fcNativeProperties.getWinNTAttributeList().size() > 0) || groupList !=null && groupList.size() > 0 || customList != null && customList.size() > 0){
				String hostId = request.getRemoteHost();
				DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
				Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,ReportsUtil.SINGLE_COMPUTER_MODIFICATION_REPORT_ID,auditDataObj,rb,moduleUsed,requestId);

				Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,fullName,guid,domainName,auditDataObj,objectType);
				Hashtable audit_info = new Hashtable();
				audit_info.put("object_id", object_id);
				ArrayList<Hashtable> propList = fcNativeProperties.getPropList();
				Properties props = fcNativeProperties.getProps();
				ArrayList modifiedMemberOfValues = new ArrayList();
				ArrayList<String> fullGroupList = new ArrayList<String>();
				fullGroupList.addAll(groupList);
				Enumeration e = otherDomainGroupList.elements();
				while(e.hasMoreElements()){
					ArrayList<Properties> groups = (ArrayList<Properties>)e.nextElement();
					for(Properties otherDomainGroupProps : groups) {
						fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
					}
				}
				if(fullGroupList != null && !fullGroupList.isEmpty()){
					// Example: adding G1 and removing G2 gives ["<B>Added</B><br/>", "G1",
					// "<BR/><B>Removed</B><br/>", "G2"], using the localized heading texts.
					modifiedMemberOfValues.add("<B>"+rb.getString("admp.audit.display_text.added")+"</B><br/>");
					for (String addedGroup:fullGroupList) {
						modifiedMemberOfValues.add(addedGroup);
					}
				}
				if(toBeRemovedGroupList != null && !toBeRemovedGroupList.isEmpty()){
					// The leading <BR/> is added only when an "added" section already exists, so a
					// removal-only entry starts with its heading.
					String removedHeading = (modifiedMemberOfValues.isEmpty()?"":"<BR/>")+"<B>"+rb.getString("admp.audit.display_text.removed")+"</B><br/>";
					modifiedMemberOfValues.add(removedHeading);
					for (String removedGroup:(ArrayList<String>)toBeRemovedGroupList) {
						modifiedMemberOfValues.add(removedGroup);
					}
				}
				if (!modifiedMemberOfValues.isEmpty()) {
					Properties grpList = new Properties();
					grpList.put("ATTRIB_LDAP_NAME", "memberOf");
					grpList.put("ATTRIB_VALUE_COUNT", new Long(2));
					grpList.put("ATTRIB_VALUE", modifiedMemberOfValues);
					propList.add(grpList);
				}
				if(props.get("customScriptDetails")!= null){
					Properties grpList = new Properties();
					Hashtable customscript=(Properties)props.get("customScriptDetails");
					grpList.put("ATTRIB_LDAP_NAME", "Custom Script");
					grpList.put("ATTRIB_VALUE_COUNT", new Long(1));
					grpList.put("ATTRIB_VALUE", (String)customscript.get("SCRIPT_COMMAND"));
					propList.add(grpList);
					}
				//custom fields
				if(!customList.isEmpty()){
					ArrayList customAttributeList = new ArrayList();
					for(Hashtable customAttribute:customList){
						Object customAttributeValue = customAttribute.get("ATTRIB_VALUE");
						Long customAttributeDataType = ((Long)customAttribute.get("DATA_HANDLER_TYPE_AUDIT"));
						String ldapVsValue = "";
						// List values are joined with ";". Values of data type 10 or 9 go through
						// DateTimeUtil's file-time conversion and are formatted as a date when the
						// result is positive; otherwise the raw text is kept. Any other value uses
						// toString.
						if (customAttributeValue instanceof ArrayList) {
							ldapVsValue =  customAttribute.get("ATTRIB_LDAP_NAME")+" : "+ String.join(";", (ArrayList) customAttributeValue)+"<br/>";
						}else if((customAttributeDataType == 10)||(customAttributeDataType == 9)){
							String value="";
							if (customAttributeValue instanceof String) {
								if(!((String)customAttributeValue).isEmpty()){
									Long timeValue=Long.parseLong((String)customAttributeValue);
									if(DateTimeUtil.getSystemTimeFromFileTimeForPwdLastSet(timeValue) > 0){
										value = DateTimeUtil.formatDate(DateTimeUtil.getSystemTimeFromFileTimeForPwdLastSet(timeValue), 1L);
									}else{
										value = customAttributeValue.toString();
									}
								}else{
									value = customAttributeValue.toString();
								}
							} else if(customAttributeValue instanceof Long){
								value = DateTimeUtil.formatDate(DateTimeUtil.getSystemTimeFromFileTimeForPwdLastSet((Long)customAttributeValue), 1L);
							}
							ldapVsValue = customAttribute.get("ATTRIB_LDAP_NAME")+" : "+value+"<br/>";
						} else{
							ldapVsValue = customAttribute.get("ATTRIB_LDAP_NAME")+" : "+customAttribute.get("ATTRIB_VALUE").toString()+"<br/>";
						}
						customAttributeList.add(ldapVsValue);
					}
					Properties customAuditList = new Properties();
					customAuditList.put("ATTRIB_LDAP_NAME", "customAttributes");
					customAuditList.put("ATTRIB_VALUE_COUNT", customAttributeList.size());
					customAuditList.put("ATTRIB_VALUE", customAttributeList);
					propList.add(customAuditList);
				}
				if (props !=null && props.containsKey("userName")) {
					Properties name = new Properties();
					name.put("ATTRIB_VALUE", props.getProperty("userName"));
					name.put("ATTRIB_LDAP_NAME", "name");
					propList.add(name);
				}
				if(props.getProperty("dialIn") != null){
					Properties dialInProps = new Properties();
					String value = props.getProperty("dialIn");
					// An empty dial-in value is shown as the localized text under the
					// remote-policy key instead of a blank.
					if(value.length()==0){
						value = rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_ctrl_access_remote_policy");
					}
					dialInProps.put("ATTRIB_LDAP_NAME", "msNPAllowDialin");
					dialInProps.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.allow_dialin"));
					dialInProps.put("ATTRIB_VALUE", value);
					propList.add(dialInProps);
				}
				ArrayList movedComputerAudit = new ArrayList();
				// Old and new container names come from the DNs captured before and after the
				// move.
				if(!oldDistinguishedName.equals("")){

					String ouname = DirectoryObjectUtil.getOUNameFromDN(oldDistinguishedName);
					String movedFrom = "<B>"+rb.getString("admp.mgmt.common.text.move_from")+"</B><br/>"+ouname;

					ouname = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
					String movedTo = "<br/><B>"+rb.getString("admp.mgmt.common.text.move_to")+"</B><br/>"+ouname;

					movedComputerAudit.add(movedFrom);
					movedComputerAudit.add(movedTo);

				}
				if(!movedComputerAudit.isEmpty()){
					Properties movedList = new Properties();
					movedList.put("ATTRIB_LDAP_NAME", "container");
					movedList.put("ATTRIB_VALUE_COUNT", 2L);
					movedList.put("ATTRIB_VALUE", movedComputerAudit);
					propList.add(movedList);
				}

				//audit the template name
				Long tid = new Long(request.getParameter("templateId"));
				Properties propToAudit=new Properties();
				propToAudit.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
				propToAudit.put("ATTRIB_VALUE",FcLayoutViewHandler.getLayoutName(tid,rb));
				propList.add(propToAudit);

				String status = "";
				status = nativeStatusProps.getProperty("STATUS_MESSAGE");

				// When delayed tasks exist, the localized delayed-task note is added to the
				// audited status.
				if(delayedTaskDO!=null && !delayedTaskDO.isEmpty()) {
					status = status + rb.getString("admp.mgmt.delayed_task.audit_msg");
				}
				TechAuditAPI.getInstance().auditComputerModification(loginId,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.mod_single_comp"),fullName,domainName,propList, fcNativeProperties.getModifyList(), fcNativeProperties.getWinNTAttributeList(), status, object_id, auditDataObj,rb);

				request.setAttribute("statusProps", nativeStatusProps);
				request.setAttribute("customScriptResult",customScriptResult);

				// Builds the text stored as the audit error message. For each entry it adds "error
				// code - <code> : " when ERROR_CODE is present and not "0", then the resource text
				// of ERROR_MESSAGE, then any native message. ERROR_MESSAGE must therefore hold a
				// resource key here.
				String statusMessage = nativeStatusProps.getProperty("STATUS_MESSAGE");
				if(statusMessage == null) {statusMessage = ""; }
				if (nativeStatusProps.get("CREATION_MESSAGE") == null) {
					nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
				}
				ArrayList creationMsg = (ArrayList)nativeStatusProps.get("CREATION_MESSAGE");
				if(creationMsg != null && !creationMsg.isEmpty()){
					for(int i =0;i<creationMsg.size();i++){ Hashtable creationMessage = (Hashtable)creationMsg.get(i);
										String errorCode = (String)creationMessage.get("ERROR_CODE");     
										if(errorCode != null && !errorCode.equalsIgnoreCase("0")) {		 
										statusMessage = statusMessage +rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code")+ " - "+errorCode+" : ";	 									   }   
										statusMessage = statusMessage + rb.getString((String)creationMessage.get("ERROR_MESSAGE"));                             
										if(creationMessage.get("NATIVE_ERROR_MESSAGE")!=null){                   statusMessage = statusMessage + creationMessage.get("NATIVE_ERROR_MESSAGE");                 
										}
					}
				}
				audit_info.put("error_msg", statusMessage);
				HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
				CommonUtil.getPersistence().update(auditDataObj);
				addDelayedTask(object_id,ReportsUtil.SINGLE_COMPUTER_MODIFICATION_REPORT_ID);

				// Computer data for the domain is refreshed whenever the result was not SEVERE.
				if((!nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("SEVERE"))){
					DomainHandler.updateDomainDatas(domainName,loginId, new String[] {"Computer"}, false);
				}
				// Notifications go out only for single, non-bulk modifications that were not
				// SEVERE. The manager DN comes from the managed-by field in userData, or from the
				// client data when userData lacks it, and is empty when neither has the field.
				if(!isBulkMgmt && nativeStatusProps.getProperty("CREATION_STATUS") != null && !nativeStatusProps.getProperty("CREATION_STATUS").equals("SEVERE")){
					Integer userObjectId=3;
					String manager = "";
					FcLayoutField f;
					if(userData.get(FcExecuteActionConstants.COMPUTER_MODIFICATION_MANAGED_BY_FIELD_ID) != null) {
						f = userData.get(FcExecuteActionConstants.COMPUTER_MODIFICATION_MANAGED_BY_FIELD_ID);
					} else {
						f = fromClientData.get(FcExecuteActionConstants.COMPUTER_MODIFICATION_MANAGED_BY_FIELD_ID);						
					}
					if(f != null) {
						FcManager fcManager = (FcManager) f.getIComponent() ; 
						manager = fcManager.getDn() != null ? fcManager.getDn() : "";
					}
					viewId = FcExecuteActionConstants.BCC_LAYOUT_VIEW_ID;
					String ouName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
					ArrayList<String> objectOUList = new ArrayList<String>();
					objectOUList.add(ouName);
					triggerNotifiation(audit_id,object_id,fullName,manager,null,userObjectId, ReportsUtil.SINGLE_COMPUTER_MODIFICATION_REPORT_ID,domainName,rb,objectOUList);
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * A non-SEVERE status sets success to true, and missing status props set it to false. With a
	 * SEVERE status nothing is set, so the previous flag stays.
	 */
	public void setIsCreationSuccess(){
		if(nativeStatusProps != null){
			String creationStatus = nativeStatusProps.getProperty("CREATION_STATUS");
			if(!creationStatus.equalsIgnoreCase("SEVERE")){
				setIsCreationSuccess(true);
			}
		}else{
			setIsCreationSuccess(false);
		}
	}

	/**
	 * Ranks the first write's result. A SEVERE error on the computer returns at once with only
	 * those messages. Otherwise, computer errors and per-group errors are collected, with each
	 * group's native message suffixed by its name from StrUtil.getNameFromDN in brackets, for
	 * example "... [Sales]". Any collected message gives WARNING, and none gives SUCCESS.
	 */
	public Properties getSingleComputerErrorMessage(NativeError statusObject)
	{
		String statusMessage = rb.getString("admp.mgmt.common.statmsg.successfully_updated");
		String errStatusMessage = rb.getString("admp.mgmt.common.statmsg.updated_with_errors");

		Properties statusProps = new Properties();


		ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
		ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
		String errorSeverity = null;
		if(statusObject.getErrorMessage(searchString,rb)!= null)
		{
			errorList = statusObject.getErrorList(searchString);
			errorSeverity = statusObject.getSeverityLevel(searchString);
			if(errorSeverity != null && errorSeverity.equals("SEVERE"))
			{
				statusProps.setProperty("CREATION_STATUS",errorSeverity);
				statusProps.put("CREATION_MESSAGE",errorList);
				statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
				statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
				return statusProps;
			}
			if(!errorList.isEmpty())
			{
				for(Hashtable hashtable : errorList)
				{
					messageList.add(hashtable);
				}
			}
		}

		for(Object object : groupList)
		{
			if(statusObject.getErrorMessage(object, rb)!= null)
			{
				errorList = statusObject.getErrorList(object);
				if(!errorList.isEmpty())
				{
					for(Hashtable hashtable : errorList)
					{
						if(hashtable.get("NATIVE_ERROR_MESSAGE") != null) {
							String nativeError = (String)hashtable.get("NATIVE_ERROR_MESSAGE");
							String groupDisplayName=StrUtil.getNameFromDN(object.toString());
							nativeError += " ["+groupDisplayName+"]";
							hashtable.put("NATIVE_ERROR_MESSAGE", nativeError);
						}
						messageList.add(hashtable);
					}
				}
			}
		}
		if(messageList.size() > 0)
		{
			statusProps.setProperty("CREATION_STATUS", "WARNING");
			statusProps.setProperty("STATUS_MESSAGE", errStatusMessage);
			statusProps.put("CREATION_MESSAGE",messageList);
			statusProps.setProperty("CREATION_IMAGE","/images/alert.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");	
			return statusProps;
		}

		statusProps.setProperty("CREATION_STATUS", "SUCCESS");
		statusProps.setProperty("STATUS_MESSAGE",statusMessage);
		statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");	
		return statusProps;
	}

	/**
	 * Under OU-based delegation, outside workflow mode, the decision is left to HelpdeskUtil for
	 * the modify-computer action. Otherwise the DN must end with an authorized container
	 * (case-insensitive), and an empty or missing list allows every object.
	 */
	public boolean isAuthorizedObject(){
		boolean isAuthorizedObject = false;

		if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && !isWorkFlowMode){
			return HelpdeskUtil.isAuthorizedObject(distinguishedName,domainName,DelegationUtil.MODIFY_COMPUTER_ACTION_ID,authObject,false);

		}
		else{
			if(authorizedOUList!=null && authorizedOUList.size()!=0 && distinguishedName!=null){

				for(int i =0;i < authorizedOUList.size();i++){
					String dn = ((String)authorizedOUList.get(i)).toLowerCase();
					String s = distinguishedName.toLowerCase();
					if(s.endsWith(dn)){
						isAuthorizedObject = true;
					}
				}
			}
			else{
				isAuthorizedObject = true;
			}
		}
		return isAuthorizedObject;
	}

	/**
	 * Takes no action for computer modification; the result string is ignored.
	 */
	public void setSingleUserErrorMessage(String appsResult){
	}

	public boolean getIsBulkMgmt() {
		return false;
	}

	public Properties getNativeStatusProps() {
		return null;
	}
}
