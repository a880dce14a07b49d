package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LCSServerHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import com.adventnet.sym.adsm.common.server.layout.FcUserModificationMgmtHandler;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.layout.gapps.ADGAppsSyncThread;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import org.json.JSONObject;

/**
 * Listener that applies one user-modification form to an existing directory user. It writes the
 * result into nativeStatusProps, and the same keys are shaped differently per mode:
 * CREATION_MESSAGE is a list of hashtables for a single user and a plain concatenated string for
 * bulk runs.
 */
public class FcUserModificationListener extends FcADMgmtListener
{
	String fullName="", samAccountName="", distinguishedName="", guid = "", objectID="", searchString="";
	ArrayList authorizedOUList = null;
	ArrayList groupList = null;
	Hashtable auditLogProps = new Hashtable();
	
	String legacyExchangeDN = "";
	boolean isMailBoxEnabledUser = false;
	boolean isMailEnabledUser = false;
	boolean canConnectToLyncServer = true;
	String dcFqdn = null;
	String password = null;
	String passwordType = null;
    String lyncPin = null;
	String mailBoxServer = null;
	String modifiedFullName = null;
	Long msExchVersion = 0L;
	String customScriptResult = "";
	String oldDistinguishedName = null;
	ArrayList<Hashtable> customList;
	String disablePolicyMessage = "";

	FcLayout executeFormLayout = null;
    Properties fieldValueList = new Properties();
    boolean isOverWriteADValue = true;
    HashMap disablePolicyStatusMap = new HashMap();
	
	boolean isCopyObjectApplied = false;
	ArrayList extendedRightProps = null;
    Hashtable<String,String> emailVsGuidMap=new Hashtable<String,String>();
    Hashtable GSuiteDetails=null;
    Properties configProps=null;
	boolean isMgmtBulkModification = false;
	Properties hdtConfiguredProperties = null;
	ArrayList groupListForRemoveAction = null;
	
	boolean mailToNoMail = false;
	boolean mailboxToNoMail = false;
	boolean noMailToMail = false;
	boolean noMailtoMailbox = false;

	/**
	 * Runs the whole modification. The order is fixed: license check, collect changed fields,
	 * authorize group and mailbox changes, move the OU, write LDAP attributes, then run the
	 * follow-up steps (Exchange, disable policy, groups, rename, folders, Lync, workflow columns).
	 * Every early return leaves a SEVERE or WARNING status already set, and any uncaught exception
	 * falls through to handleExceptionAndSetErrorStatusMessage.
	 */
	public void modifyUser()     
	{ 
		try 
		{
			mgmtLog.log(Level.INFO," FcUser Modification Started ");
			setSourceAction("admp.mgmt.user_mgmt.mgmtcategory.user_modification");
			JSONObject jsonObject = LicenseMgr.getInstance().licenseCheckWithErr("userMgmt", rb);
			boolean isLicenseExceeded = jsonObject.getBoolean("isLicenseExceeded");
			if (isLicenseExceeded){
		    	nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
				ArrayList errorMessageList = new ArrayList();
				Hashtable errorTable = new Hashtable();
				errorMessageList.add(errorTable);
				errorTable.put("ERROR_MESSAGE",jsonObject.getString("licenseErrMessage"));

				if(!isBulkMgmt){
					nativeStatusProps.put("CREATION_MESSAGE", errorMessageList);
				}else{
					nativeStatusProps.setProperty("CREATION_MESSAGE",jsonObject.getString("licenseErrMessage"));
				}
				nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
				nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
				return;
		    }
		    isChangesFound = true;
			FcFormDataContainer modifiedFieldsContainer=new FcFormDataContainer();
			FcExecuteFormFlow.fillModifiedFields(FcExecuteActionConstants.userModificationTemplateCategoryId,modifiedFieldsContainer,fromClientData,adData,rb,null,loginId, guid, domainName,executeFormLayout,this, isOverWriteADValue, isCopyObjectApplied, objectID);
			
			if(lyncServerVersion.compareTo(327680L) <= 0)
				modifiedFieldsContainer.remove(Long.valueOf(2718L));
			
			FcFormDataContainer customFieldsContainer=new FcFormDataContainer();
			customFieldsContainer.splitCustomFields(modifiedFieldsContainer);
	
			FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(modifiedFieldsContainer);
			FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
			
			if(isFieldModified("memberOf", modifiedFieldsContainer) && !isFieldModified("memberOf", adData)){
				FcFormDataContainer tempModFieldsContainer = new FcFormDataContainer();
				tempModFieldsContainer.put(Long.valueOf(2516L),modifiedFieldsContainer.get(Long.valueOf(2516L)));
				getADValues(FcExecuteActionConstants.userModificationTemplateCategoryId, tempModFieldsContainer, adData, loginId);
			}
			
			FcFormDataContainer tempModFieldsContainer = new FcFormDataContainer();
			if(isFieldModified("waadLicenseInfo", modifiedFieldsContainer) && !isFieldModified("waadLicenseInfo", adData)){
				tempModFieldsContainer.put(Long.valueOf(22722L),modifiedFieldsContainer.get(Long.valueOf(22722L)));
			}
			
			if(isFieldModified("GroupMemberObjectId", modifiedFieldsContainer) && !isFieldModified("GroupMemberObjectId", adData)){
				tempModFieldsContainer.put(Long.valueOf(22730L),modifiedFieldsContainer.get(Long.valueOf(22730L)));
			}
			
			if(isFieldModified("O365Roles", modifiedFieldsContainer) && !isFieldModified("O365Roles", adData)){
				tempModFieldsContainer.put(Long.valueOf(22738L),modifiedFieldsContainer.get(Long.valueOf(22738L)));
			}
			
			if(tempModFieldsContainer.size() > 0){
				getADValues(FcExecuteActionConstants.userModificationTemplateCategoryId, tempModFieldsContainer, adData, loginId);
			}
			
			 //Set the Attributes as native hashes
			if(isMgmtBulkModification){
				configProps.put("adDataContainer", adData);
				configProps.put("isUserData", false);
				FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(modifiedFieldsContainer,configProps);
				FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer,configProps);
			}
			else{
				FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(modifiedFieldsContainer);
				FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);  
			}
			FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
			FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
			
			Properties prop1 = new Properties();
			prop1.put("domainName", domainName);
			
			Properties ldapVsValueProps = FcUserModificationMgmtHandler.getInstance().getLdapVsValues(fromClientData, prop1);
			ldapVsValueProps = FcUserModificationMgmtHandler.getInstance().getLdapVsValuesFromAD(fieldValueList, ldapVsValueProps);
			ldapVsValueProps.setProperty( "objectGuid", getGuid() );
			if(mailBoxServer != null)
				ldapVsValueProps.setProperty("mailBoxServerName", mailBoxServer);
			if(legacyExchangeDN != null)
				ldapVsValueProps.setProperty("msExchAdminGroup", legacyExchangeDN);
			ArrayList<Hashtable> propList = this.fcNativeProperties.getPropList();
			FcNativeProperties fcNativeProperties = this.fcNativeProperties;
			
			if(guid != null && !guid.equals("")){
				String objectId = null;
				if(fieldValueList.get("o365ObjectID") != null){
					objectId = (String) fieldValueList.get("o365ObjectID");
				}
				else{
					objectId = O365CommandExecutor.getObjectId(domainName, guid, loginId);
				}
				if(objectId != null && !objectId.equals("")){
					ldapVsValueProps.put("o365ObjectID", objectId);
				}
			}
			
			addAttributeToNativeProps(modifiedFieldsContainer, fcNativeProperties, ldapVsValueProps);
	
			if(stopExecution){
				if(!isBulkMgmt){
					ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
					messageList = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
					if(messageList == null){
						messageList = new ArrayList<Hashtable>();
					}
				
					Hashtable errorHash = new Hashtable();
					errorHash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.duplication_occurred_modify"), duplicatedAttribute));
					errorHash.put("ERROR_CODE","0");
					messageList.add(errorHash);
					nativeStatusProps.put("CREATION_MESSAGE", messageList);
				}else{
					nativeStatusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.duplication_occurred_modify"), duplicatedAttribute));
				}
			   nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
			   nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			   nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
			   return;
			}
			
			customList = getCustomAttribsProperties(customFieldsContainer, true, ldapVsValueProps, "user");
	
			Properties props = fcNativeProperties.getProps();
			groupList = fcNativeProperties.getGroupList();
			otherDomainGroupList = fcNativeProperties.getOtherDomainGroupList();
			
			if ( props.get("password") != null )
					password = props.getProperty("password");
			if(props.get("passwordType") != null)
					passwordType = props.getProperty("passwordType");
			
			String tsRemoteHomeDir = "";
			if ( props.get("tsRemoteHomeDir") != null )
				tsRemoteHomeDir = props.getProperty("tsRemoteHomeDir");
		
			String remoteHomeDir = "";
			if ( props.get("remoteHomeDir") != null )
				remoteHomeDir = props.getProperty("remoteHomeDir");
				
			String archiveDB = null;
			String exchangePhotoFilePath = null;
			String archiveDomain = null;
			String internalmessage = null;
			String externalmessage = null;
			String autoReplyState = null;
			String starttime = null;
			String endtime = null;
			
			if ( props.get("msExchArchiveDatabaseLink") != null )
				archiveDB = props.getProperty("msExchArchiveDatabaseLink");
			
			if ( props.get("msExchArchiveAddress") != null )
				archiveDomain = props.getProperty("msExchArchiveAddress");
			
			if ( props.get("internalmessage") != null )
				internalmessage = props.getProperty("internalmessage");

			if ( props.get("externalmessage") != null )
				externalmessage = props.getProperty("externalmessage");
			
			if ( props.get("autoReplyState") != null )
				autoReplyState = props.getProperty("autoReplyState");
			
			if ( props.get("sDateValue") != null && props.getProperty("sDateValue").length() > 5)
				starttime = props.getProperty("sDateValue");
			
			if ( props.get("eDateValue") != null && props.getProperty("eDateValue").length() > 5)
				endtime = props.getProperty("eDateValue");
			
			mgmtLog.log(Level.INFO," User Modification : domainName "+domainName);
			mgmtLog.log(Level.INFO," LoginId  "+loginId);
			mgmtLog.log(Level.INFO," Full Name :"+fullName);
			mgmtLog.log(Level.INFO," propsList " + fcNativeProperties.getPropList());
			mgmtLog.log(Level.INFO," modifyList "+ fcNativeProperties.getModifyList() );
			mgmtLog.log(Level.INFO," tsList " + fcNativeProperties.getTsList());
			mgmtLog.log(Level.INFO," winNTAttributeList "+ fcNativeProperties.getWinNTAttributeList());	
			mgmtLog.log(Level.INFO," GroupsList " + groupList);	
			mgmtLog.log(Level.INFO," OtherDomainGroupList "+ otherDomainGroupList);	
			mgmtLog.log(Level.INFO," To Be Removed from Group List "+ toBeRemovedGroupList);	
			mgmtLog.log(Level.INFO," customList " + customList);		
			mgmtLog.log(Level.INFO," msExchArchiveDatabaseLink " + archiveDB);
			mgmtLog.log(Level.INFO," msExchArchiveAddress " + archiveDomain);
			mgmtLog.log(Level.INFO," lyncDetails " + lyncDetails);	
			mgmtLog.log(Level.INFO," UM Policy Details"+(Properties)props.get("msExchUMMailBoxPolicy"));
			mgmtLog.log(Level.INFO," Retention Policy Details"+props.get("msExchMailboxTemplateLink"));			
			mgmtLog.log(Level.INFO," Managed Mailbox Policy Details::"+props.get("msExchMailboxRecipientTemplate"));	
			mgmtLog.log(Level.INFO," Address Policy Details"+props.get("msExchAddressBookPolicyLink"));
			
			ArrayList<String> fullGroupList = new ArrayList<String>();
			fullGroupList.addAll(groupList);
			Enumeration e = otherDomainGroupList.elements();
			while(e.hasMoreElements()){
				ArrayList<Properties> groups = (ArrayList) e.nextElement();
				for(Properties otherDomainGroupProps : groups){
					fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
				}
			}
			
			auditLogProps.put("domainName", domainName);
			auditLogProps.put("userName", fullName);
			auditLogProps.put("propList", fcNativeProperties.getPropList());
			auditLogProps.put("modifyList", fcNativeProperties.getModifyList());
			auditLogProps.put("winNTAttributeList", fcNativeProperties.getWinNTAttributeList());
			auditLogProps.put("groupList", fullGroupList);
			auditLogProps.put("toBeRemovedGroupList", toBeRemovedGroupList);
			auditLogProps.put("customList", customList);
			if(props.get("customScriptDetails") != null)
				auditLogProps.put("CustomScriptDetails", (Properties) props.get("customScriptDetails"));
			
			if(props.get("preventDeletion") != null)
				auditLogProps.put("preventDeletion", (String) props.get("preventDeletion"));
			
			if(props.get("msExchUMMailBoxPolicy") != null)
				auditLogProps.put("UM Policy Details", (Properties)props.get("msExchUMMailBoxPolicy"));
			if(props.get("msExchMailboxTemplateLink") != null)
				auditLogProps.put("Retention Policy Details", props.get("msExchMailboxTemplateLink"));
			if(props.get("msExchMailboxRecipientTemplate") != null)
				auditLogProps.put("Managed Folder Policy Details", props.get("msExchMailboxRecipientTemplate"));
				
			Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
			
			if(!isBulkMgmt){
				Boolean isAuthorized = true;
				if(isOUDelegation)
				{
					HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, FcExecuteActionConstants.userModificationAddGrpActionId, authObject);
					Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, FcExecuteActionConstants.userModificationAddGrpActionId, true, authObject);
					isAuthorized = HelpdeskUtil.isAuthorizedToAddGroupForSUC(domainName, loginId, groupList, ouAndExcludeMapForAction, includeExcludeGroupOUMap);
					
					ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, FcExecuteActionConstants.userModificationRemGrpActionId, authObject);
					if(isAuthorized && (!toBeRemovedGroupList.isEmpty() && (!ClientUtil.checkAuthorization(authObject, domainName, FcExecuteActionConstants.userModificationRemGrpActionId.longValue()) || !HelpdeskUtil.isAuthorizedObject(distinguishedName, ouAndExcludeMapForAction)))){
						isAuthorized = false;
					}
				}
				else
					isAuthorized = HelpdeskUtil.isAuthorizedToAddRemGroupsUM(domainName, loginId, groupList, toBeRemovedGroupList);
				
				if(!isAuthorized){
					nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
					nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.common.statmsg.deny_modify_single_user_grouplist"));
					return;
				}
			}
			
			Enumeration e1 = otherDomainGroupList.keys();
			while(e1.hasMoreElements()){
				String groupDomain = (String) e1.nextElement();
				ArrayList<Properties> groups = otherDomainGroupList.get(groupDomain);
				ArrayList<String> tempList = new ArrayList<String>();
				for(Properties otherDomainGroupProps : groups){
					tempList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
				}
				if(!isBulkMgmt){
					Boolean isAuthorized = true;
					if(isOUDelegation)
					{
						HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(groupDomain, FcExecuteActionConstants.userModificationAddGrpActionId, authObject);
						Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, groupDomain, FcExecuteActionConstants.userModificationAddGrpActionId, true, authObject);
						isAuthorized = HelpdeskUtil.isAuthorizedToAddGroupForSUC(groupDomain, loginId, tempList, ouAndExcludeMapForAction, includeExcludeGroupOUMap);
					}
					else
						isAuthorized = HelpdeskUtil.isAuthorizedToAddRemGroupsUM(groupDomain, loginId, tempList, new ArrayList<String>());
					
					if(!isAuthorized){
						nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
						nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.common.statmsg.deny_modify_single_user_grouplist"));
						return;
					}
				}
			}
			
			int adSelectedSubTab = getSelectedSubTab();
			int templateSelectedSubTab = getTemplateSelectedSubTab();
			// Compares the mail tab in AD with the tab chosen in the template. Only these four
			// transitions set a conversion flag. Equal tabs, or a jump between the two
			// mail-enabled tabs, set none.
			if(adSelectedSubTab == 0 && templateSelectedSubTab == 1){
				//No Mailbox
				noMailtoMailbox = true;
			}
			else if(adSelectedSubTab == 1 && templateSelectedSubTab == 0){
				//Mailbox
				mailboxToNoMail = true;
			}
			else if(adSelectedSubTab == 0 && templateSelectedSubTab == 2){
				//No Mail
				noMailToMail = true;
			}
			else if(adSelectedSubTab == 2 && templateSelectedSubTab == 0){
				//Mail
				mailToNoMail = true;
			}
			boolean subTabConversion = noMailtoMailbox || mailboxToNoMail || noMailToMail || mailToNoMail;
			
			// Removing mail or a mailbox needs its own delegation for anyone but the built-in
			// admin, on top of the modify permission itself.
			if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && (mailboxToNoMail || mailToNoMail)){
				//Check Mailbox Mgmt Remove Mailbox Action
				Boolean isAuthorizedForRemoveMail = true;
				if(isOUDelegation)
				{
					HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, DelegationUtil.REMOVE_MAIL_USER_ACTION_ID, authObject);
					isAuthorizedForRemoveMail = HelpdeskUtil.isAuthorizedObject(distinguishedName, ouAndExcludeMapForAction);
				}
				else{
					isAuthorizedForRemoveMail = ClientUtil.checkAuthorization(authObject, domainName, DelegationUtil.REMOVE_MAIL_USER_ACTION_ID.longValue());
				}
				if(!isAuthorizedForRemoveMail){
					nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
					nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), rb.getString("usermanagement.messages.unable_modify_user_access_denied_for_remove_mail")));
					return;
				}
			}
			
			//Check if User need to be moved to another OU
			String OUName = props.getProperty("OUName");
			String oldOUName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
			// In bulk mode the common container only applies when no explicit OUName was given.
			// Even then it is used only when it equals the user's current OU, which leaves the DN
			// unchanged and so triggers no move.
			if(isBulkMgmt && commonContainerName != null && !commonContainerName.equals("") && OUName == null){
				//If OUName is not null then that value will be given more priority than common container name
				if(oldOUName.equals(commonContainerName)){
					OUName = commonContainerName;
				}
			}
			if(OUName != null){
				Boolean ouAuthorised = Boolean.FALSE;
				if(isWorkflowExcution())
				{
					if(authObject != null)
					{
						ArrayList delegatedOUList = ClientAuthorizationUtil.getAuthorizedOUList(authObject, domainName);
						ouAuthorised = HelpdeskUtil.isAuthorizedOU(delegatedOUList, OUName);
					}
					else
					{
						ouAuthorised = HelpdeskUtil.isAuthorizedOU(domainName, loginId, OUName);
					}
				}
				else
					ouAuthorised = HelpdeskUtil.isAuthorizedOU(domainName, loginId, OUName, FcExecuteActionConstants.userModificationSelectContainerActionId, authObject);
				
				if(!ouAuthorised)
				{
					nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
					nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), OUName));
					return;
				}
				// The target DN is rebuilt from the escaped full name plus the new OU. If it
				// matches the current DN, no move is made.
				String newdistinguishedName = "CN="+CommonUtil.escapeString(fullName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS)+","+OUName;
				if (!distinguishedName.equals(newdistinguishedName)) {
					// The old DN is kept because the SID lookup for the disable policy later
					// prefers it over the moved DN.
					oldDistinguishedName = distinguishedName;
					distinguishedName = newdistinguishedName;
					try{
						ADHandlerForMgmt.moveObject(domainName,ADHandler.getDomainDetails(domainName, loginId, OUName),oldDistinguishedName,OUName);
						distinguishedName = newdistinguishedName;
		
						nativeStatusProps.setProperty("CREATION_STATUS","SUCCESS");
						nativeStatusProps.setProperty("STATUS_MESSAGE",rb.getString("admp.reports.common.status_msg.successfully_updated"));
						nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");	
					}catch(LocalizedException le){
						le.printStackTrace();
		
						Hashtable hash = new Hashtable();
						hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("usermanagement.messages.unable_modify_user"),le.getMessage(rb)));
						hash.put("NATIVE_ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_contacts.statmsg.error_moving_user"),le.getMessage(rb)));
						if(!isBulkMgmt){
							if(nativeStatusProps.get("CREATION_MESSAGE")==null)
								nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
							((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
						}else{
							if(nativeStatusProps.get("CREATION_MESSAGE")==null){
								nativeStatusProps.put("CREATION_MESSAGE",(String)hash.get("NATIVE_ERROR_MESSAGE"));
							}else{
								nativeStatusProps.put("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+(String)hash.get("NATIVE_ERROR_MESSAGE"));
							}
						}					
						nativeStatusProps.setProperty("STATUS_MESSAGE","");
						nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
						nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif"); 
						nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
						return;
					}catch(Exception e2){
						e2.printStackTrace();
					}
				}
			}
			
			String searchDN = distinguishedName;
			String updateDN = CommonUtil.escapeSpecialCharacters(distinguishedName);
		   	// The DN is escaped before it goes into the LDAP filter, so special characters in the
		   	// name do not break the search expression.
		   	searchString="(&(objectClass=user)(objectCategory=user)(distinguishedName="+updateDN+"))";
		   	Properties delayTaskProps = new Properties();
		   	delayTaskProps.setProperty("samName", samAccountName);
			processDelayTasks(fcNativeProperties, delayTaskProps);
		   	
			String policyIncluded = (String) ldapVsValueProps.get("msExchPoliciesExcluded");
			String CREATION_STATUS = null;
			boolean dialinModified = false;
			// This field is dropped before the emptiness check below, so it can never make the
			// request count as changed.
			modifiedFieldsContainer.remove(Long.valueOf(2616L));
			// The home server is taken out of props so that it is not written as an ordinary
			// attribute. It overrides the mailbox server captured earlier, and from here on it
			// decides whether Exchange photo and PowerShell handling apply.
			if (props.get("msExchHomeServerName") != null)
				mailBoxServer = (String) props.remove("msExchHomeServerName");
			
		// A request counts as a no-op only when no template field, custom field or native prop
		// changed and no mail/mailbox conversion was requested. Because msExchHomeServerName was
		// just removed from props, a change to that value alone does not count as a change here.
		if( modifiedFieldsContainer.size() <= 0 && customFieldsContainer.size() <= 0 && props.size()<=0 && !subTabConversion)	{
			mgmtLog.log(Level.INFO,"No value is changed for the User : "+distinguishedName);
			nativeStatusProps.setProperty("CREATION_STATUS", "SUCCESS");
			nativeStatusProps.setProperty("STATUS_MESSAGE",rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found"));
			if(isBulkMgmt){
				nativeStatusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found"));
			}
			nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");	
			isChangesFound = false;
		}
		else{
			if(hdtConfiguredProperties == null)
				hdtConfiguredProperties = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			
			String defaultNamingContext = hdtConfiguredProperties.getProperty("DEFAULT_NAMING_CONTEXT");		
			
			Boolean updatePolicy = false;
			
			if ( props.get("exchangePhoto") != null ){
				Hashtable hash = (Hashtable) props.get("exchangePhoto");
				exchangePhotoFilePath = (String) hash.get("ATTRIB_VALUE");
				if (mailBoxServer == null) {
					photoFileError = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.exchange_photo_cannot_be_set");
				}
			}
				
				boolean usePowerShell = false;
				Integer exchType = 0;
				String recipientType = "";
				Properties exchangeServerDetails = new Properties();
				
				if(!noMailtoMailbox && !noMailToMail){
					recipientType = isMailBoxEnabledUser ? "mailBox" : isMailEnabledUser ? "mail" : "";		
					if ( (mailBoxServer != null && ExchangeUtil.checkExchange2007(mailBoxServer)) || (legacyExchangeDN != null && ExchangeUtil.checkExchangeGroup2007(legacyExchangeDN,domainName)) )
					{
						usePowerShell = true;
					}
					
					exchangeServerDetails=ExchangeUtil.getExchangeServerProperty(domainName,mailBoxServer); 
					
					if(recipientType != null && recipientType.equals("mail")){
					ExchangeUtil.getExchangeVersion(msExchVersion);
					exchangeServerDetails=ExchangeUtil.getExchangeServerDetailsForAdminGroup(domainName,legacyExchangeDN,loginId);	
					}
								
					if(msExchVersion!=0)
					{		
						String exchVersion=ExchangeUtil.getExchangeVersion(msExchVersion);
						exchType = ExchangeUtil.getExchType(exchVersion);
					}
				}
				else if(noMailtoMailbox){
					if(mailBoxServer != null){
						exchType = ExchangeUtil.getExchangeServerType(mailBoxServer);		
						usePowerShell = ExchangeUtil.checkExchange2007(mailBoxServer);
						recipientType = "mailBox";
						exchangeServerDetails=ExchangeUtil.getExchangeServerProperty(domainName,mailBoxServer);
					}
				}else{
					if(props.get("adminGroup")!=null && !((String)props.getProperty("adminGroup")).equals("")){
						String adminGroup=props.getProperty("adminGroup");
						exchType = ExchangeUtil.getAdminGroupType(adminGroup,domainName);
						usePowerShell = ExchangeUtil.checkExchangeGroup2007(adminGroup);
						recipientType = "mail";
						exchangeServerDetails=ExchangeUtil.getExchangeServerDetailsForAdminGroup(domainName,adminGroup,loginId);
					}
				}
				if( props.get("msExchPoliciesIncluded") != null && props.get("msExchPoliciesIncluded").equals("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}") && usePowerShell)
						updatePolicy = true;
				
				String hideAddressBook = (String) props.get("msExchHideFromAddressLists");
				 
				ArrayList exchCustomList = new ArrayList();
				if (usePowerShell) {
					// The index is stepped back and the count reduced after each removal, so the
					// element shifted into slot i is still examined. Without this, the entry right
					// after a removed one would be skipped and stay in customList.
					int count = customList.size();
					for (int i=0; i<count; i++) {
						Hashtable propAttributeHash = customList.get(i);
						String attribLdapName = (String)propAttributeHash.get("ATTRIB_LDAP_NAME");
						for (String attrib : UserMgmtUtil.exchCustAttribList) {
							if (attrib.equalsIgnoreCase(attribLdapName)) {
								exchCustomList.add(propAttributeHash);
								customList.remove(i);
								i--;
								count--;
							}
						}
					}
				}
				
				if ( props.getProperty("dialIn") != null )
					dialinModified = true;
				
				String exchUserErrMsg = "";
				// With no authorized-OU restriction, the user is modified directly under the
				// default naming context. Otherwise the loop below searches only within a
				// delegated OU that contains the user.
				if(authorizedOUList == null || authorizedOUList.size() == 0) {
					if ( usePowerShell == true ) {
						exchUserErrMsg = updateExchProperties(exchangeServerDetails, props);
					}
					if(setCantChangePwdValue){
						if(extendedRightProps == null){
							extendedRightProps = ADHandler.getExtendedRights(domainName,loginId,"{BF967ABA-0DE6-11D0-A285-00AA003049E2}");
						}
						UserMgmtUtil.setUserCannotChangePass(newCantChangePwdValue, setCantChangePwdValue, domainName, loginId, distinguishedName, samAccountName, extendedRightProps);
					}
						
						statusObject = ADHandler.searchAndModifyUser(domainName, loginId, defaultNamingContext,searchString,  StrUtil.getContainerDNFromDN(distinguishedName), password, fcNativeProperties.getPropList(), fcNativeProperties.getModifyList(), fcNativeProperties.getTsList(), fcNativeProperties.getWinNTAttributeList(), groupList,false);					
						if(isBulkMgmt){
							nativeStatusProps = getBulkUserErrorMessage(statusObject);
						}else{
							nativeStatusProps = getSingleUserErrorMessage(statusObject);
						}
						
						CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
						// Custom attributes are written in a second modify call, and only if the
						// main write was not SEVERE. Their errors are added to the status already
						// built and do not replace it.
						if ((!CREATION_STATUS.equalsIgnoreCase("SEVERE")) 
								&& !customList.isEmpty()) {
							NativeError customError = ADHandler.searchAndModifyUser(domainName, loginId, defaultNamingContext, searchString,  StrUtil.getContainerDNFromDN(distinguishedName), null, customList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),false);
							if(!isBulkMgmt){
								setSingleUserErrorMessage(customError, "admp.ad_mgmt.create_user.error_in_setting_values_for_custom_attributes", searchString);
							}else{
								AddUserErrorHandler.setBulkUserCustomAttributesError(rb, nativeStatusProps, customError, searchString);
							}
						}
						
						if ((CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) ) {
							if ( updatePolicy )
								ADHandler.updateEmailPolicy( domainName, loginId, distinguishedName, exchangeServerDetails);
							
							// An archive is enabled only when at least one of the database or
							// archive address is non-empty. A non-empty archive address marks it
							// as a remote archive.
							if ( (archiveDB != null) && (archiveDomain != null) && !(archiveDB.equals("") && archiveDomain.equals("")) ) {
								// Archive mailboxes need an Exchange type of 2010 or later. Older
								// types only get a warning naming the home database.
								if ( exchType>=2010 ) {
									boolean isRemote = false;
									if ( !archiveDomain.equals("") )
										isRemote = true;
									String msg = "";
									msg = ADHandler.enableArchiveMailbox(domainName, loginId.longValue(), distinguishedName, archiveDB, archiveDomain, exchangeServerDetails,isRemote);
									if(msg.length() > 0) {
										Hashtable hash = new Hashtable();
										hash.put("ERROR_MESSAGE",  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"), rb.getString(msg)));
										if(!isBulkMgmt){
											if(nativeStatusProps.get("CREATION_MESSAGE")==null)
												nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
											((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
										}else{
											nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"), rb.getString(msg)));
										}
										
										nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
										nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
										nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
									}
								}
								else {
									Hashtable hash = new Hashtable();
									hash.put("ERROR_MESSAGE",  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_archive_mail"), FcLayoutUtil.getDisplayNameFromDN((String)ldapVsValueProps.get("homeMDB"))));
									if(!isBulkMgmt){
										if(nativeStatusProps.get("CREATION_MESSAGE")==null)
											nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
										((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
									}else{
										nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_archive_mail"), FcLayoutUtil.getDisplayNameFromDN((String)ldapVsValueProps.get("homeMDB"))));
									}
									nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
									nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
									nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
								}
							}
							
							if ( exchangePhotoFilePath != null ) {
								boolean setThumbnailPhoto = false;
								// The Exchange photo cmdlet is used only when the type is above
								// 2010. A failure, or an older type, sets setThumbnailPhoto so
								// that the AD thumbnailPhoto attribute is written instead.
								if ( exchType>2010 ) {
									boolean isRemote = false;
									String msg = "";
									msg = ADHandler.setExchangePhoto(domainName, loginId, distinguishedName, exchangePhotoFilePath, exchangeServerDetails);
									if(msg.trim().length() > 0) {
										Hashtable hash = new Hashtable();
										hash.put("ERROR_MESSAGE",  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.exchange_photo"), rb.getString(msg)));
										if(!isBulkMgmt){
											if(nativeStatusProps.get("CREATION_MESSAGE")==null)
												nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
											((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
										}else{
											nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.exchange_photo"), rb.getString(msg)));
										}
										nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
										nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
										nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
										setThumbnailPhoto = true;
									}
								}
								else {
									Hashtable hash = new Hashtable();
									hash.put("ERROR_MESSAGE",  rb.getString("admp.mgmt.user_mgmt.create_mailbox.error.user_photo_version"));
									if(!isBulkMgmt){
										if(nativeStatusProps.get("CREATION_MESSAGE")==null)
											nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
										((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
									}else{
										nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString("admp.mgmt.user_mgmt.create_mailbox.error.user_photo_version"));
									}
									nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
									nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
									nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
									setThumbnailPhoto = true;
								}
								//Exchange photo could not be set, so fall back to the thumbnailPhoto attribute
								if(setThumbnailPhoto){
									Hashtable hash = (Hashtable) props.get("exchangePhoto");
									String uniqueOperationId = (String) hash.get("UNIQUE_OPERATION_ID");
									File photoFile = UserPhotoMgmtUtil.getMatchingFileForExecution(exchangePhotoFilePath,"thumbnailPhoto",uniqueOperationId);
									if(photoFile.exists()){
										ArrayList<Hashtable> list = new ArrayList<Hashtable>();
										UserPhotoMgmtUtil.updateHashWithThumbnailPhotoAttribute(photoFile, hash);
										list.add(hash);
										NativeError thumbnailPhotoError = ADHandler.searchAndModifyUser(domainName, loginId, defaultNamingContext, searchString,  StrUtil.getContainerDNFromDN(distinguishedName), null, list, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),false);
										if(thumbnailPhotoError.getErrorList(searchString).size() ==0){
											if(!isBulkMgmt){
												Hashtable hash1 = new Hashtable();
												// This appends to a list that already exists,
												// because the failure message added just above
												// created it.
												hash1.put("ERROR_MESSAGE", rb.getString("admp.mgmt.user_mgmt.photo_mgmt.thumbnailphoto_attrib_updated_successfully"));
												((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash1);
											}else{
												nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString("admp.mgmt.user_mgmt.photo_mgmt.thumbnailphoto_attrib_updated_successfully"));
											}
										}
									}
								}
							}
						}
							
						if ((CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) ) {
							if (autoReplyState != null ) {
								String msg = "";
								PowerShellCommand powerShellCommand = new PowerShellCommand("Set-MailboxAutoReplyConfiguration");
								powerShellCommand.setIdentity(guid);
								Boolean externalMsgState = Boolean.valueOf(props.getProperty("externalMsgState"));
								// Any state other than Scheduled or Enabled is sent as Disabled.
								// The start and end times, which must be longer than five
								// characters, are sent only when both are present.
								if(autoReplyState.equals("Scheduled")){
									powerShellCommand.addParameter("AutoReplyState","Scheduled");
								}else if(autoReplyState.equals("Enabled")){
									powerShellCommand.addParameter("AutoReplyState", "Enabled");									
								}else{
									powerShellCommand.addParameter("AutoReplyState", "Disabled");
								}
								if(starttime != null && endtime != null){
									powerShellCommand.addParameter("StartTime", starttime);
									powerShellCommand.addParameter("EndTime", endtime);
								}
								if(internalmessage != null){
									// %username% is rewritten to %name%, in any case, before
									// formatting the message.
									internalmessage = internalmessage.replaceAll("(?i)%username%","%name%");
									String val = FormatClientUtil.getFormatValueForCustomScript(internalmessage, new Hashtable(),domainName,"");
									powerShellCommand.addParameter("InternalMessage",val);
									// When externalMsgState is true, the external message is
									// formatted and sent to all external senders. When it is
									// false, ExternalAudience is set to None.
									if(externalMsgState){

										externalmessage = externalmessage.replaceAll("(?i)%username%","%name%");
										String val1 = FormatClientUtil.getFormatValueForCustomScript(externalmessage, new Hashtable(),domainName,"");
										powerShellCommand.addParameter("ExternalAudience", "All");
										powerShellCommand.addParameter("ExternalMessage",val1);
									}else{
										powerShellCommand.addParameter("ExternalAudience", "None");
									}
								}
								msg= rb.getString(ADHandler.executePowershellCMD( domainName, loginId, distinguishedName, powerShellCommand, exchangeServerDetails));
								if(msg.length() > 0){
									Hashtable hash = new Hashtable();
									hash.put("ERROR_MESSAGE",  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.auto_reply"), rb.getString(msg)));
									if(!isBulkMgmt){
										if(nativeStatusProps.get("CREATION_MESSAGE")==null)
											nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
										((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
									}else{
										nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.auto_reply"), rb.getString(msg)));
									}
									nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
									nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
									nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
								}
							}
						}	
						
						// The hide-from-address-lists flag is pushed through PowerShell either
						// when it was supplied or when an alias changed while the policy-excluded
						// value is true. This needs a known Exchange version.
						if ((((hideAddressBook != null) || (props.get("msExchPoliciesIncluded")==null && props.get("mailAlias")!=null && policyIncluded!=null && policyIncluded.equalsIgnoreCase("true")))
								&& usePowerShell == true) && (msExchVersion!=0)) 
						{
							ADHandler.setExchangeAttribute(domainName,loginId.longValue(),distinguishedName,recipientType,hideAddressBook,exchangeServerDetails,(String)props.get("mailAlias"),"msExchHideFromAddressLists");
						}
						
						if ((CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) && isMailBoxEnabledUser && usePowerShell){
							setExchangeMailboxAttributes(props,exchangeServerDetails);
						}
							
						// Exchange custom attributes that were split off earlier are written
						// separately, and only on the PowerShell path.
						if (!exchCustomList.isEmpty()) {
							NativeError customError = ADHandler.searchAndModifyUser(domainName, loginId, StrUtil.getContainerDNFromDN(distinguishedName), searchString, null, null, exchCustomList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),false);
							if(!isBulkMgmt){
								setSingleUserErrorMessage(customError, "admp.ad_mgmt.create_user.error_in_setting_values_for_custom_attributes", searchString);
							}else{
								AddUserErrorHandler.setBulkUserCustomAttributesError(rb, nativeStatusProps, customError, searchString);
							}
						}
						
				 }
				 else {
					int count = authorizedOUList.size();
					String dn = null;
					String s = null;
					// The first delegated OU whose lowercased DN is a suffix of the user's
					// lowercased DN is used as the search base, and the loop then breaks. If no OU
					// matches, no modification happens and CREATION_STATUS stays null, which skips
					// every later step guarded on it.
					for ( int i = 0; i < count; i++ ) {
						dn = ((String)authorizedOUList.get(i)).toLowerCase();
						s = searchDN.toLowerCase();
						if (s.endsWith(dn)) {
							if(usePowerShell == true){
								exchUserErrMsg = updateExchProperties(exchangeServerDetails, props);
							}
							if(setCantChangePwdValue){
								if(extendedRightProps == null){
									extendedRightProps = ADHandler.getExtendedRights(domainName,loginId,"{BF967ABA-0DE6-11D0-A285-00AA003049E2}");
								}
								UserMgmtUtil.setUserCannotChangePass(newCantChangePwdValue, setCantChangePwdValue, domainName, loginId, distinguishedName, samAccountName, extendedRightProps);
							}
							
							statusObject = ADHandler.searchAndModifyUser(domainName, loginId, (String)authorizedOUList.get(i),searchString, StrUtil.getContainerDNFromDN(distinguishedName),password,fcNativeProperties.getPropList(), fcNativeProperties.getModifyList(), fcNativeProperties.getTsList(), fcNativeProperties.getWinNTAttributeList(), groupList,false);
							if(isBulkMgmt){
								nativeStatusProps = getBulkUserErrorMessage(statusObject);
							}else{
								nativeStatusProps = getSingleUserErrorMessage(statusObject);
							}
							CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
							if ((!CREATION_STATUS.equalsIgnoreCase("SEVERE")) 
									&& !customList.isEmpty()) {
								NativeError customError = ADHandler.searchAndModifyUser(domainName, loginId, (String)authorizedOUList.get(i), searchString, StrUtil.getContainerDNFromDN(distinguishedName), null, customList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),false);
								if(!isBulkMgmt){
									setSingleUserErrorMessage(customError, "admp.ad_mgmt.create_user.error_in_setting_values_for_custom_attributes", searchString);
								}else{
									AddUserErrorHandler.setBulkUserCustomAttributesError(rb, nativeStatusProps, customError, searchString);
								}
							}
							
							if ((CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) ) {
								if ( updatePolicy )
									ADHandler.updateEmailPolicy( domainName, loginId, distinguishedName, exchangeServerDetails);
								
								if ( (archiveDB != null) && (archiveDomain != null) ) {
									if ( exchType>=2010 ) {
										if (  !(archiveDB.equals("") && archiveDomain.equals("")) ) {
											boolean isRemote = false;
											if ( !archiveDomain.equals("") )
												isRemote = true;
											String msg = "";
											msg = ADHandler.enableArchiveMailbox(domainName, loginId.longValue(), distinguishedName, archiveDB, archiveDomain, exchangeServerDetails,isRemote);
											if(msg.length() > 0) {
												Hashtable hash = new Hashtable();
												hash.put("ERROR_MESSAGE",  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"), rb.getString(msg)));
												if(!isBulkMgmt){
													if(nativeStatusProps.get("CREATION_MESSAGE")==null)
														nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
													((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
												}else{
													nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"), rb.getString(msg)));
												}
												nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
												nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
												nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
											}
										}
									}
									else {
										Hashtable hash = new Hashtable();
										hash.put("ERROR_MESSAGE",  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_archive_mail"), FcLayoutUtil.getDisplayNameFromDN((String)ldapVsValueProps.get("homeMDB"))));
										if(!isBulkMgmt){
											if(nativeStatusProps.get("CREATION_MESSAGE")==null)
												nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
											((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
										}else{
											nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_archive_mail"), FcLayoutUtil.getDisplayNameFromDN((String)ldapVsValueProps.get("homeMDB"))));
										}
										nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
										nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
										nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
									}
								}
							}
							
							if ((CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE"))) 
							{
								if (autoReplyState != null ) {
									String msg = "";
									PowerShellCommand powerShellCommand = new PowerShellCommand("Set-MailboxAutoReplyConfiguration");
									powerShellCommand.setIdentity(guid);
									Boolean externalMsgState = Boolean.valueOf(props.getProperty("externalMsgState"));
									if(autoReplyState.equals("Scheduled")){
										powerShellCommand.addParameter("AutoReplyState","Scheduled");
									}else if(autoReplyState.equals("Enabled")){
										powerShellCommand.addParameter("AutoReplyState", "Enabled");									
									}else{
										powerShellCommand.addParameter("AutoReplyState", "Disabled");
									}
									if(starttime != null && endtime != null){
										powerShellCommand.addParameter("StartTime", starttime);
										powerShellCommand.addParameter("EndTime", endtime);
									}
									if(internalmessage != null){
										internalmessage = internalmessage.replaceAll("(?i)%username%","%name%");
										String val = FormatClientUtil.getFormatValueForCustomScript(internalmessage, new Hashtable(),domainName,"");
										powerShellCommand.addParameter("InternalMessage",val);
										if(externalMsgState){

											externalmessage = externalmessage.replaceAll("(?i)%username%","%name%");
											String val1 = FormatClientUtil.getFormatValueForCustomScript(externalmessage, new Hashtable(),domainName,"");
											powerShellCommand.addParameter("ExternalAudience", "All");
											powerShellCommand.addParameter("ExternalMessage",val1);
										}else{
											powerShellCommand.addParameter("ExternalAudience", "None");
										}
									}

									msg= rb.getString(ADHandler.executePowershellCMD( domainName, loginId, distinguishedName, powerShellCommand, exchangeServerDetails));
									if(msg.length() > 0){
										Hashtable hash = new Hashtable();
										hash.put("ERROR_MESSAGE",  MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.auto_reply"), rb.getString(msg)));
										if(!isBulkMgmt){
											if(nativeStatusProps.get("CREATION_MESSAGE")==null)
												nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
											((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
										}else{
											nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.auto_reply"), rb.getString(msg)));
										}
										nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
										nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
										nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
									}
								}
							}	
							
							if ((((hideAddressBook != null) || (props.get("msExchPoliciesIncluded")==null && props.get("mailAlias")!=null && policyIncluded!=null && policyIncluded.equalsIgnoreCase("true")))
									&& usePowerShell == true) && (msExchVersion!=0)) 
							{
								ADHandler.setExchangeAttribute(domainName,loginId.longValue(),distinguishedName,recipientType,hideAddressBook,exchangeServerDetails,(String)props.get("mailAlias"),"msExchHideFromAddressLists");
							}
							
							if ((CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) && isMailBoxEnabledUser && usePowerShell){
								setExchangeMailboxAttributes(props,exchangeServerDetails);
							}
								
							if (!exchCustomList.isEmpty()) {
								NativeError customError = ADHandler.searchAndModifyUser(domainName, loginId, StrUtil.getContainerDNFromDN(distinguishedName), searchString, null, null, exchCustomList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),false);
								if(!isBulkMgmt){
									setSingleUserErrorMessage(customError, "admp.ad_mgmt.create_user.error_in_setting_values_for_custom_attributes", searchString);
									break;
								}else{
									AddUserErrorHandler.setBulkUserCustomAttributesError(rb, nativeStatusProps, customError, searchString);
								}
							}
							
							break;
						}
					}
				}
				
				// An Exchange property error turns the status into WARNING. STATUS_MESSAGE is
				// blanked when nothing else changed, so the overall result is not reported as a
				// partial update.
				if(exchUserErrMsg.length() > 0) {
					Hashtable hash = new Hashtable();
					hash.put("ERROR_MESSAGE",  exchUserErrMsg);
					if(!isBulkMgmt){
						if(nativeStatusProps.get("CREATION_MESSAGE")==null)
							nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
						((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
					}else{
						nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+exchUserErrMsg);
					}
					
					if(modifiedFieldsContainer.size() <= 0 && customFieldsContainer.size() <= 0 && props.size()<=0){
						nativeStatusProps.setProperty("STATUS_MESSAGE",""); 
					}
					else{
						nativeStatusProps.setProperty("STATUS_MESSAGE",rb.getString("admp.mgmt.common.statmsg.updated_with_errors"));
					}
					
					nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
					nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
					nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
				}
				// The disable policy is skipped if setting account properties failed. The
				// single-user check scans the list of messages, while the bulk check scans the
				// concatenated string.
				boolean disableActionError = false;
				if(!isBulkMgmt){
					ArrayList creationMsg=(ArrayList)nativeStatusProps.get("CREATION_MESSAGE");
					if(creationMsg!=null){
						for(int i=0;i<creationMsg.size();i++){
							String errorMsg=(String)((Hashtable)creationMsg.get(i)).get("ERROR_MESSAGE");
							if(errorMsg.equals("admp.user_mgmt.native.warning.setting_account_properties")){
								disableActionError = true;
								break;
							}
						}
					}
				}else{
					String creationMsg=(String)nativeStatusProps.get("CREATION_MESSAGE");
					if(creationMsg.contains("admp.user_mgmt.native.warning.setting_account_properties")){
						disableActionError = true;
					}
				}
				if(disableAction && !disableActionError){
					Hashtable result = new Hashtable();
					result.put("OBJECT_GUID", guid);
					mgmtLog.log(Level.INFO,"Executing disable policy for the User : "+distinguishedName);
					String sid = null;
						if (oldDistinguishedName != null) {
							sid = UserMgmtUtil.getSIDFromDN(domainName, oldDistinguishedName);
						} else {
							sid = UserMgmtUtil.getSIDFromDN(domainName, distinguishedName);
						}
						// If the SID cannot be read from the DN, it is looked up by an LDAP search
						// on the current DN. A failed search leaves the SID null.
						if(sid==null) {
							try{
							ArrayList attributeList = new ArrayList();
							ArrayList list = new ArrayList();
							attributeList.add("objectSid");
							String searchString = "(&(objectClass=user)(objectCategory=person)(distinguishedName="+CommonUtil.escapeSpecialCharacters(distinguishedName)+"))";
							Properties domainDetails = ADHandler.getDomainDetails(domainName, loginId);
							list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
							if (list.size() > 0) {
								Properties p = (Properties)list.get(0);
								sid = StrUtil.getString(p, "objectSid");
							}
							}catch(Exception e2){e2.printStackTrace();}
							}
	
					mgmtLog.log(Level.INFO,"Executing disable policy for the User Sid  : "+sid);
					HashMap policyStatusMap = new HashMap();	
					// result starts with only OBJECT_GUID, so the container and sAMAccountName
					// fallbacks below are what fill these keys.
					String ou = (String) result.get(1012);
					if(ou == null || ou.equalsIgnoreCase("null")  || ou.equalsIgnoreCase("-") || ou.equals("") )
					{
						ou = StrUtil.getContainerDNFromDN(distinguishedName);
						result.put(1012,ou);
					}
							
					String samName = (String) result.get(1006);	
					if( samName == null || samName.equalsIgnoreCase("null")  || samName.equalsIgnoreCase("-") || samName.equals("")  ) 
					{
						samName = props.getProperty("samAccountName")!= null? props.getProperty("samAccountName"):(samAccountName != null)? samAccountName:"";
						result.put(1006,samName);
					}
									
					Integer dnId = UserMgmtUtil.getAttributeId("distinguishedName");
					if( dnId != null)
					{
						result.put(dnId, distinguishedName);
					}
									
					Hashtable audit_info = new Hashtable();
									
					// The braces are stripped from the GUID. This assumes guid contains both { and
					// }, otherwise substring throws.
					disablePolicyMessage = DeleteUtil.executeDisablePolicyTasks(domainName, loginId, (guid.substring(guid.indexOf("{")+1, guid.indexOf("}"))), distinguishedName, sid, result, rb, policyStatusMap,null,audit_info);
				if(policyStatusMap.size()>0){
					if(policyStatusMap.containsKey("DelayedTaskDO")) {
						DataObject disablePolicyDO = (DataObject)policyStatusMap.remove("DelayedTaskDO");
						// Queued background rows from this run are re-tagged with this action
						// before any delayed tasks from the disable policy are merged into them.
						if(delayedTaskDO!=null && !delayedTaskDO.isEmpty()) {
							
							Iterator itr = delayedTaskDO.getRows("ADSMBackgroundTaskQueue");
							while(itr.hasNext()){
								Row r = (Row)itr.next();
								r.set("ACTION_NAME",getActionName());
								r.set("SOURCE_ACTION","admp.mgmt.delayed_task.mgmt_task");
							}
						}
						if(disablePolicyDO!=null && !disablePolicyDO.isEmpty()) {
							if(!delayedTaskDO.isEmpty())
								delayedTaskDO.merge(disablePolicyDO);
							else 
								delayedTaskDO = disablePolicyDO;
						}
					}
					disablePolicyStatusMap = policyStatusMap;
					// When the policy moved the user successfully, distinguishedName is
					// recomputed, so the group, rename and folder steps below act on the new
					// location.
					if(policyStatusMap.get(rb.getString("admp.admin.custom_settgs.del_policy.text_move_users_to_container")) != null){
						String disableMessage = (String)policyStatusMap.get(rb.getString("admp.admin.custom_settgs.del_policy.text_move_users_to_container"));
						if(disableMessage != null && disableMessage.equalsIgnoreCase(rb.getString("admp.common.text.success"))){
							HashMap<String, String> policyMap = DeprovisionUtil.getDisablePolicyMap(domainName);
							if(Boolean.valueOf(policyMap.get("move_users")))
							{
								String moveUserTo = policyMap.get("move_users_to_ou");
								distinguishedName = "CN="+CommonUtil.escapeString(fullName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS)+","+moveUserTo;
							}
						}
					}
					// When the policy reset the password, the new password is taken from
					// audit_info.
					if(policyStatusMap.get(rb.getString("admp.mgmt.user_mgmt.mgmtname.reset_pwd")) != null){
						password = (String)audit_info.get("password") ;
					}
					}
				}
				
				// Proxy addresses that were dropped because another user already holds them are
				// reported as one comma-separated warning.
				if( removedProxyAddresses.size()>0 ) {
					StringBuilder proxyError = new StringBuilder();
					for(int index=0; index<removedProxyAddresses.size(); index++) {
						Hashtable hash = (Hashtable)removedProxyAddresses.get(index);
						if(index>0) {
							proxyError.append(", ");
						}
						String proxyAddress = (String) hash.get("PROXY_ADDRESS");
						String assignedUserName = (String) hash.get("USER_NAME");
		 				proxyError.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_proxy_already_exist_for_the_user"), proxyAddress, assignedUserName));
					}
					String proxyErrorString = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.error_str.error_removed_proxy_addresses"), proxyError.toString());
					Hashtable errorHash = new Hashtable();
					errorHash.put("ERROR_MESSAGE", proxyErrorString);
					errorHash.put("NATIVE_ERROR_MESSAGE", ".");
					if(!isBulkMgmt){
						if(nativeStatusProps.get("CREATION_MESSAGE") == null){
							ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
							errorList.add(errorHash);
							nativeStatusProps.put("CREATION_MESSAGE",errorList);
						}
						else{
							((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(errorHash);
						}
					}
					else{
						nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+ proxyErrorString);
					}
					nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
					nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
					nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
				}
				if(props.get("sendAs") != null){
					setSendAsList((ArrayList) props.get("sendAs"));
				}
				try{
					if(props.get("preventDeletion")!= null){
						Properties grpList = new Properties();
						grpList.put("ATTRIB_LDAP_NAME", "preventDeletion");
						grpList.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.prevent_deletion"));
						grpList.put("ATTRIB_VALUE_COUNT", new Long(1) );	
						try{	
							// preventDeletion is also recorded in propList for auditing. Turning
							// it on protects the parent container as well, unless that container
							// is the domain root.
							if(Boolean.valueOf(props.get("preventDeletion").toString()))
							{				 	
								grpList.put("ATTRIB_VALUE", "true");
								propList.add(grpList);
								String rootName = StrUtil.getContainerDNFromDN(distinguishedName);						
								updatePreventDeletion(distinguishedName,"add");
								if(!rootName.equalsIgnoreCase(defaultNamingContext)) 
									updateParent(rootName);
							}
							else				 	
							{
								grpList.put("ATTRIB_VALUE", "false");
								propList.add(grpList);
								updatePreventDeletion(distinguishedName,"delete");
							}
							
						}
						
						catch(LocalizedException le){
							le.printStackTrace();
							
							Hashtable hash = new Hashtable();
							hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_objects.statmsg.error_modifying_preventDeletion"), rb.getString("admp.mgmt.fc_layout_common.text_user"), le.getMessage(rb)));
							if(!isBulkMgmt){
								if(nativeStatusProps.get("CREATION_MESSAGE")==null)
									nativeStatusProps.put("CREATION_MESSAGE",new ArrayList<Hashtable>());
								((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
							}else{
								nativeStatusProps.setProperty("CREATION_MESSAGE",(nativeStatusProps.getProperty("CREATION_MESSAGE","")+" "+ (String)hash.get("ERROR_MESSAGE")));
							}	
							nativeStatusProps.setProperty("STATUS_MESSAGE","");					
							
							nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
							nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
							nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
							return;
						}catch(Exception e2){
							e2.printStackTrace();	
							
							String err = e2.getMessage();
							if( (err != null) && (!err.equalsIgnoreCase("")) )
								err = rb.getString(err);
							
							Hashtable hash = new Hashtable();
							hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_objects.statmsg.error_modifying_preventDeletion"), rb.getString("admp.mgmt.fc_layout_common.text_user"), err));
							if(!isBulkMgmt){
								if(nativeStatusProps.get("CREATION_MESSAGE")==null)
									nativeStatusProps.put("CREATION_MESSAGE",new ArrayList<Hashtable>());
								((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
							}else{
								nativeStatusProps.setProperty("CREATION_MESSAGE",(nativeStatusProps.getProperty("CREATION_MESSAGE","")+" "+ (String)hash.get("ERROR_MESSAGE")));
							}	
							nativeStatusProps.setProperty("STATUS_MESSAGE","");					
							
							nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
							nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
							nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
							return;
						}
						
					} 
				}catch(Exception e2){
					e2.printStackTrace();
					Hashtable hash = new Hashtable();
					if( (e2.getMessage()) != null ){
						hash.put("NATIVE_ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_modifying_preventDeletion"), rb.getString(e2.getMessage())));
					}
					else{
						hash.put("NATIVE_ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_modifying_preventDeletion")));
					}
					if(nativeStatusProps.get("CREATION_MESSAGE")==null)
						nativeStatusProps.put("CREATION_MESSAGE",new ArrayList<Hashtable>());
					((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
					nativeStatusProps.setProperty("STATUS_MESSAGE","");
					nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
					nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
				}
				if(props.get("mailAttribtueValue")!=null && GSuiteDetails!=null && !GSuiteDetails.isEmpty()){
					//if nativeProperties contains mailAttribtueValue , then for that user call gapps thread.
					String email=props.getProperty("mailAttribtueValue");
					emailVsGuidMap.put(email, getGuid());
					// The G Suite sync is run inline, with run() and not start(), and only for
					// single-user management.
					if(!isBulkMgmt){//this code is only for single user management
						ADGAppsSyncThread gapps=new ADGAppsSyncThread(loginId,rb,emailVsGuidMap, GSuiteDetails);
						gapps.run();
					}
				}
				if(props.get("o365ObjectIdForExe") != null){
					Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData(domainName, loginId);
					String userObjectID = (String) props.get("o365ObjectIdForExe");
					// Missing Office 365 credentials end the run with a WARNING. Steps that were
					// already applied stay in place.
					if(o365ConfigProp == null){
						nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
						nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
						nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
						nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.fc_layout.no_office365_credentials"));
						return ;
					}
					String o365TenantId = o365ConfigProp.getProperty("username");// tenant id
					// Interactive delegated users must be delegated to this tenant. Workflow
					// executions skip this check.
					if(!isWorkflowExcution() && getIsDelegationCheckNeeded()){
						ArrayList<String> delegatedTenantIdList =  O365MgmtHandler.getO365WaadTenantIdList(authObject);
						if(delegatedTenantIdList.isEmpty() || !delegatedTenantIdList.contains(o365TenantId)){
							nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
							nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
							nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
							nativeStatusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.admin.server_settings.env_var.unable_to_update_variables")+ ". " +rb.getString("admp.reports.waad.check_o365_delegated"));
							return ;
						}
					}
					String errorMessage = executeO365NativeProps(props, o365TenantId, userObjectID, rb);
					if(!errorMessage.isEmpty()){
						String status = rb.getString("admp.mgmt.common.statmsg.updated_with_errors")+errorMessage;
						Hashtable hash = new Hashtable();
						hash.put("ERROR_MESSAGE",  errorMessage);
						if(!isBulkMgmt){
							if(nativeStatusProps.get("CREATION_MESSAGE")==null)
								nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
							((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
						}
						else{
							nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+errorMessage);
						}
						nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
						nativeStatusProps.setProperty("STATUS_MESSAGE", status);
					}
					if(props.get("O365Audit") != null){
						propList.addAll((ArrayList)props.get("O365Audit"));	
					}
				}
		 	}
			// Group removals run only after a successful write. Groups are bucketed by domain, and
			// cross-forest handling applies only when a group's forest differs from the user's.
			if( (CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) && (distinguishedName != null) && !(toBeRemovedGroupList.isEmpty()) )
			{
				String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
				HashMap ouAndExcludeMapForAction = null;
				if(isOUDelegation){
					ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, FcExecuteActionConstants.userModificationRemGrpActionId, authObject);
				}
				if(groupListForRemoveAction == null){
					groupListForRemoveAction = UserMgmtUtil.getGroupList(loginId, defaultNamingContext, ouAndExcludeMapForAction);
				}
				Hashtable<String, ArrayList<String>> crossDomainGroups = new Hashtable<String, ArrayList<String>>();
				for(int i=0;i < toBeRemovedGroupList.size();i++) {
					String groupDN = (String) toBeRemovedGroupList.get(i);
					String groupDomainName = DomainUtil.getDomainNamefromDN(groupDN);
					if(!groupDomainName.equalsIgnoreCase(domainName)){
						ArrayList<String> tempList = crossDomainGroups.get(groupDomainName);
						if(tempList == null){
							tempList = new ArrayList<String>();
							crossDomainGroups.put(groupDomainName, tempList);
						}
						tempList.add(groupDN);
					}else{
						removeCrossDomainMemberShip(groupDomainName, groupListForRemoveAction, groupDN, distinguishedName, false);
					}
				}
				if(!crossDomainGroups.isEmpty()){
					Long forestId = ForestHandler.getForestId(domainName);
					Enumeration e2 = crossDomainGroups.keys();
					while(e2.hasMoreElements()){
						String groupDomain = (String) e2.nextElement();
						ArrayList<String> crossDomainList = crossDomainGroups.get(groupDomain);
						String defNC = DomainUtil.getDefaultNamingContext(groupDomain);
						if(isOUDelegation)
							ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(groupDomain, FcExecuteActionConstants.userModificationRemGrpActionId, authObject);
						
						ArrayList otherDomainGroupList = UserMgmtUtil.getGroupList(loginId, defNC, ouAndExcludeMapForAction);
						boolean isCrossForest = true;
						Long tempForestId = ForestHandler.getForestId(groupDomain);
						if(forestId.equals(tempForestId)){
							isCrossForest = false;
						}
						for(String groupDN : crossDomainList){
							removeCrossDomainMemberShip(groupDomain, otherDomainGroupList, groupDN, distinguishedName, isCrossForest);
						}
					}
				}
			}
			// A failure to add cross-domain groups is SEVERE. In bulk mode the message is also
			// appended to the string form.
			if( (CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) && (!otherDomainGroupList.isEmpty()) )
			{
				StringBuilder otherDomainGroupError = addToCrossDomainGroups(domainName, distinguishedName);
				if(otherDomainGroupError.length() > 0){
					String otherDomainGroupErrorStr = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.err_msg_other_domain_groups_str"), otherDomainGroupError.toString()); 
					Hashtable hash = new Hashtable();
					hash.put("ERROR_MESSAGE", otherDomainGroupErrorStr);
					if(nativeStatusProps.get("CREATION_MESSAGE") == null){
						nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
					}
					((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
					nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
					nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
					nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");	
					if(isBulkMgmt)
						nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+otherDomainGroupErrorStr);
				}
			}
			if( (CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) && (distinguishedName != null) )
			{
				if( (props.getProperty("userName") != null) && !(props.getProperty("userName").equals("")) )
				{
					modifiedFullName = props.getProperty("userName");
					mgmtLog.log(Level.INFO,"Modifying Name Attribute :"+props.getProperty("userName")+" for the User : "+distinguishedName);
					try{
						ADHandlerForMgmt.modifyUserFullName(domainName,loginId,distinguishedName,modifiedFullName,null);
						// After a rename, the DN is rewritten so that dial-in, folders and Lync
						// target the renamed object.
						distinguishedName = StrUtil.updateFullNameToExistingDN(distinguishedName, modifiedFullName);
					}
					catch(LocalizedException le){
						le.printStackTrace();
						
						Hashtable hash = new Hashtable();
						hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_modifying_fullname"), le.getMessage(rb)));
						if(!isBulkMgmt){
							if(nativeStatusProps.get("CREATION_MESSAGE")==null)
								nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
							((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
						}else{
							nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_modifying_fullname"), le.getMessage(rb)));
						}
						nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
						nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
						nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
					}catch(Exception e2){
						e2.printStackTrace();
					}
				}
				
				if ( dialinModified ) {
					String updatedSamName = props.getProperty("samAccountName") != null ? props.getProperty("samAccountName") : samAccountName;
					NativeError dialInNativeError = ADHandler.updateDialInProps( domainName, loginId, updatedSamName, distinguishedName, props.getProperty("dialIn") );
					if(!isBulkMgmt){
						setSingleUserErrorMessage(dialInNativeError, "admp.user_mgmt.native.warning.setting_dialin_properties", samAccountName);
					}else{
						setBulkUserErrorMessage( dialInNativeError, "admp.user_mgmt.native.warning.setting_dialin_properties", samAccountName );
					}
				}
				
				ArrayList aceList = new ArrayList();
				Properties ps = new Properties();
				ps.put ("ACCESS_MASK", new Long(2032127));
				ps.put ("ACE_TYPE", new Long(0));
				ps.put ("INHERIT_TYPE_FLAG", new Long(3));
				ps.put ("DN",CommonUtil.escapeDN(distinguishedName)); //user
				aceList.add(ps);
				// Home folders are created only for UNC-style paths starting with a backslash.
				// Sharing is attempted only when creating the folder returned no errors.
				if( !remoteHomeDir.equals("") && remoteHomeDir.startsWith("\\") )
				{
					try{
						Properties properties = (Properties) permissionProps.get("homeFolder");
						String remoteDir = (String) properties.get("remoteHomeDir");
						// The inherit flag is chosen from the inheritPermissions setting.
						long inheritLong = ((Boolean) properties.get("inheritPermissions")).booleanValue() ? 0x20000000L : 0x80000000L;
						ArrayList<Properties> permissionList = (ArrayList<Properties>)properties.get("folderPermissions");
						for (Properties prop : permissionList) {
							prop.setProperty("DN", CommonUtil.escapeDN(distinguishedName));
						}
						NativeError nativeError = ADHandlerForMgmt.createFolder(domainName, loginId, remoteDir, null, CommonUtil.escapeDN(distinguishedName), permissionList, inheritLong);
						if(!isBulkMgmt){
							AddUserErrorHandler.setSingleUserHFError(rb, domainName, nativeStatusProps, nativeError,"homeDir");
						}else{
							AddUserErrorHandler.setBulkUserHFError(rb, domainName, nativeStatusProps, nativeError,"homeDir");
						}
						
						if (nativeError.getErrors() == null && ((Boolean)properties.get("createShare")).booleanValue()) {
							NativeError nativeError2 = ADHandler.shareFolder(domainName, loginId, (String)properties.get("serverName"), (String)properties.get("shareName"), (String)properties.get("localPath"),(ArrayList)properties.get("sharePermissions") );
							if(!isBulkMgmt){
								AddUserErrorHandler.setSingleUserHFError(rb, domainName, nativeStatusProps, nativeError2,"homeDir");
							}else{
								AddUserErrorHandler.setBulkUserHFError(rb, domainName, nativeStatusProps, nativeError2,"homeDir");
							}
						}
					}catch(Exception e2){
						e2.printStackTrace();
					}
				}
			   
			   Boolean istermAccessdenied = false;
			   if(nativeStatusProps.get("CREATION_MESSAGE") != null){
		    		ArrayList errors = new ArrayList();
		    		// In bulk mode CREATION_MESSAGE is a String, so this scan applies only to the
		    		// single-user list.
		    		if(!(nativeStatusProps.get("CREATION_MESSAGE") instanceof String) ){
		    			errors =  (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");  
		    			for(Object i : errors){
		    				Hashtable err = (Hashtable)i;
		    				if(err.containsKey("ERROR_CODE")){
		    					if( ((String)err.get("ERROR_CODE")).equalsIgnoreCase("5")){
		    						//access denied error in terminal service
		    						if(((String)err.get("ERROR_MESSAGE")).equalsIgnoreCase("admp.user_mgmt.native.warning.setting_terminal_service_properties")){
		    							istermAccessdenied = true;
		    							break;
		    						}
		    					}
		    				}
		    			}	    			
		    			 
		    		}
		    	}
			   
				// The terminal-services home folder is skipped when setting terminal-service
				// properties was denied (error code 5).
				if( !tsRemoteHomeDir.equals("") && tsRemoteHomeDir.startsWith("\\") && !istermAccessdenied)
				{
					try{
						NativeError nativeError = ADHandlerForMgmt.createFolder(domainName, loginId, tsRemoteHomeDir,null, distinguishedName, aceList,0x20000000L);
						if(!isBulkMgmt){
							AddUserErrorHandler.setSingleUserHFError(rb, domainName, nativeStatusProps, nativeError,"tsHomeDir");
						}else{
							AddUserErrorHandler.setBulkUserHFError(rb, domainName, nativeStatusProps, nativeError,"tsHomeDir");
						}
					}catch(Exception e2){
						e2.printStackTrace();
					}
				}
				Properties customScriptProps = (Properties)props.get("customScriptDetails");
				if(customScriptProps != null){
					boolean ignoreWarning = (Boolean)customScriptProps.get("IGNORE_WARNING");
					// The custom script runs on SUCCESS, or on WARNING when IGNORE_WARNING is set.
					if(CREATION_STATUS.equalsIgnoreCase("SUCCESS") || ((ignoreWarning) && CREATION_STATUS.equalsIgnoreCase("WARNING")) ){
						customScriptProps.put("OBJECT_NAME", samAccountName);
						customScriptResult = customScriptExecution(customScriptProps);
					}
				}
			}
			
			// With no mailbox server, the Exchange photo falls back to thumbnailPhoto. The result
			// is appended to photoFileError, which is resolved through rb below.
			if((exchangePhotoFilePath != null) && (mailBoxServer == null) ){
				if(hdtConfiguredProperties == null)
					hdtConfiguredProperties = HDTDomainHandler.getConfiguredValues(domainName, loginId);
				
				String defaultNamingContext = hdtConfiguredProperties.getProperty("DEFAULT_NAMING_CONTEXT");
				Hashtable hash = (Hashtable) props.get("exchangePhoto");
				String uniqueOperationId = (String) hash.get("UNIQUE_OPERATION_ID");
				File photoFile = UserPhotoMgmtUtil.getMatchingFileForExecution(exchangePhotoFilePath,"thumbnailPhoto",uniqueOperationId);
					if(photoFile.exists()){
						ArrayList<Hashtable>list = new ArrayList();
						UserPhotoMgmtUtil.updateHashWithThumbnailPhotoAttribute(photoFile, hash);
						list.add(hash);
							NativeError thumbnailPhotoError = ADHandler.searchAndModifyUser(domainName, loginId, defaultNamingContext, searchString,  StrUtil.getContainerDNFromDN(distinguishedName), null, list, new ArrayList<Hashtable>(), new ArrayList<Hashtable>(), new ArrayList<Hashtable>(), new ArrayList<Hashtable>(),false);
							if(thumbnailPhotoError.getErrorList(searchString).size() ==0){
								photoFileError = photoFileError+" "+rb.getString("admp.mgmt.user_mgmt.photo_mgmt.thumbnailphoto_attrib_updated_successfully");
							}
			   }
			}
			if((CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) ){
		    	if(photoFileError.length()>0){
		    		Hashtable hash = new Hashtable();
					hash.put("ERROR_MESSAGE",  rb.getString(photoFileError));
					if(!isBulkMgmt){
						if(nativeStatusProps.get("CREATION_MESSAGE")==null)
							nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
						((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
					}else{
						nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString(photoFileError));
					}
		    		nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
		    		nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
		    		nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
		    	}
			}
			// Updating Lync Properties
			if ((CREATION_STATUS != null) && (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) && (distinguishedName != null) && isLyncEnabled && (rtcHomeServer!=null)) {
				String referrerPoolName = null;
				if(lyncPoolName != null)
					referrerPoolName = lyncPoolName;
				else{
					Properties lcsServerDetails = LCSServerHandler.getLCSLyncServerProperties(rtcHomeServer);
					if(lcsServerDetails != null && lcsServerDetails.get("DNS_HOST_NAME") != null){
						referrerPoolName = (String)lcsServerDetails.get("DNS_HOST_NAME");
					}
				}
				if (referrerPoolName != null) {
					// Lync changes are reported as failed when Lync data exists but the server
					// could not be reached.
					if( (!lyncDetails.isEmpty() && !canConnectToLyncServer) ){
						if(!isBulkMgmt){
							setSingleUserErrorMessage(rb.getString("admp.mgmt.user_mgmt.create_lync.error.unable_to_load_runspace")+" - "+referrerPoolName);
						}else{
							nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString("admp.mgmt.user_mgmt.create_lync.error.unable_to_load_runspace")+" - "+referrerPoolName);
						}
					}
					else{
						String dcFqdn =  getValidDCForLyncOperations(domainName, loginId, StrUtil.getContainerDNFromDN(distinguishedName));
						ArrayList policyList = (ArrayList)lyncDetails.get("lyncPolicies");
						if(policyList!=null) {
							ArrayList policyListForAD=FcLayoutUtil.getPoliciesForAD(policyList);
							//Policy
							ArrayList grantPolicyErrors = ADHandlerForMgmt.grantPolicyforUser(policyListForAD, distinguishedName, domainName, loginId, referrerPoolName, dcFqdn);
							for(int errorIndex=0; errorIndex<grantPolicyErrors.size(); errorIndex++) {
				                Properties policyStatusProp = (Properties)grantPolicyErrors.get(errorIndex);
				                String policyError = (String)policyStatusProp.get("IsSuccess");
				                rb.getString("admp.mgmt.user_mgmt.cre_template.heading_"+(String)policyStatusProp.get("POLICY_TYPE"));
				                if(policyError !=null && !policyError.equalsIgnoreCase("true")){
				                	if(!isBulkMgmt){
				                		setSingleUserErrorMessage(rb.getString(policyError));
									}else{
										nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString(policyError));
									}
				                }
				            }
						}
											
						String lineURI = (String)lyncDetails.get("lyncLineUri");
						String lineServerURI =(String)lyncDetails.get("lyncLineServerUri");
						String telephonyType = (String)lyncDetails.get("lyncTelephonyType");
						String primarySIPAddress = (String)lyncDetails.get("lyncSipAddress");
						
						ArrayList telephonyList = new ArrayList();
						// A sip: prefix is added unless the SIP address already starts with sip:
						// or SIP:.
						if(primarySIPAddress != null && primarySIPAddress.length() > 0){
							if(!primarySIPAddress.startsWith("sip:") && !primarySIPAddress.startsWith("SIP:"))
								primarySIPAddress = "sip:"+primarySIPAddress;
													
							Properties telephonyProp = new Properties();
							telephonyProp.put("PARAMETER", "SipAddress");
							telephonyProp.put("VALUE", primarySIPAddress);
							telephonyList.add(telephonyProp);						
						}
						if(lineURI !=null && lineURI.trim().length()>0){
							Properties telephonyProp = new Properties();
							telephonyProp.put("PARAMETER", "LineURI");
							telephonyProp.put("VALUE", lineURI);
							telephonyList.add(telephonyProp);
						}
						if(lineServerURI !=null && lineServerURI.trim().length()>0){
							Properties telephonyProp = new Properties();
							telephonyProp.put("PARAMETER", "LineServerURI");
							telephonyProp.put("VALUE", lineServerURI);
							telephonyList.add(telephonyProp);	
						}
						if(telephonyType !=null && telephonyType.trim().length()>0){
						

							Properties audioVideoDisableProps = new Properties();
							audioVideoDisableProps.put("PARAMETER", "AudioVideoDisabled");
							audioVideoDisableProps.put("VALUE", "$false");
							
							Properties remoteCallControlProps = new Properties();
							remoteCallControlProps.put("PARAMETER", "RemoteCallControlTelephonyEnabled");
							remoteCallControlProps.put("VALUE", "$false");
							
							Properties enterpriseProps = new Properties();
							enterpriseProps.put("PARAMETER", "EnterpriseVoiceEnabled");
							enterpriseProps.put("VALUE", "$false");
							
							// All three voice flags are sent, defaulting to false, and the
							// telephony type turns on one or two of them. An unrecognized type
							// leaves all three false.
							if(telephonyType.equalsIgnoreCase("EnterpriseVoiceEnabled")){
								enterpriseProps.put("VALUE", "$true");
							}else if(telephonyType.equalsIgnoreCase("AudioVideoDisabled")){
								audioVideoDisableProps.put("VALUE", "$true");							
							}else if(telephonyType.equalsIgnoreCase("RemoteCallControlTelephonyEnabled")){							
								remoteCallControlProps.put("VALUE", "$true");														
							}else if(telephonyType.equalsIgnoreCase("RemoteCallControlOnly")){
								remoteCallControlProps.put("VALUE", "$true");							
								audioVideoDisableProps.put("VALUE", "$true");						
							}
							
							telephonyList.add(audioVideoDisableProps);
							telephonyList.add(remoteCallControlProps);
							telephonyList.add(enterpriseProps);
						}			
								
						if(telephonyList.size()>0){
							String telephonyError = ADHandlerForMgmt.enableTelephonyOptions(distinguishedName, telephonyList, domainName, loginId, referrerPoolName, dcFqdn);
							if(telephonyError.length() != 0) {
								mgmtLog.log(Level.INFO," lync_telephony_error " + telephonyError);
								if(!isBulkMgmt){
									setSingleUserErrorMessage(rb.getString("admp.mgmt.user_mgmt.cre_single_user.error_str.error_setting_lync_attribs")+" - "+rb.getString(telephonyError));
								}else{
									nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString("admp.mgmt.user_mgmt.cre_single_user.error_str.error_setting_lync_attribs")+" - "+rb.getString(telephonyError));
								}
							}
						}
						
						
						String lyncPIN = (String)lyncDetails.get("lyncPIN");
						if(lyncPIN != null){
							Properties lyncPINResult = ADHandler.setLyncPIN(distinguishedName, lyncPIN, domainName, loginId, referrerPoolName, dcFqdn);
							String returnPINValue = "";
							if(lyncPINResult != null ){
								if(lyncPINResult.get("pinError")!= null ){
									String errorMsg = (String)lyncPINResult.get("pinError");
									mgmtLog.log(Level.INFO," lync_pin_error " + errorMsg);
									if(!isBulkMgmt){
										setSingleUserErrorMessage(rb.getString("admp.mgmt.user_mgmt.cre_single_user.error_str.error_setting_lync_pin")+" - "+rb.getString(errorMsg));
									}else{
										nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString("admp.mgmt.user_mgmt.cre_single_user.error_str.error_setting_lync_pin")+" "+rb.getString(errorMsg));
									}
									
								}else if(lyncPINResult.get("pinValue") != null){																		
                                        lyncPin = (String)lyncPINResult.get("pinValue");									
								}else
								{
									System.out.println("PIN value not populated...");
								}
								Properties addProps = new Properties();
								addProps.put("ATTRIB_LDAP_NAME", "lyncPIN");
								// The audit records the generated PIN if one came back, automatic
								// for an empty requested PIN, and otherwise the requested value.
								if(lyncPin != null && !lyncPin.equals("")){
									addProps.put("ATTRIB_VALUE", lyncPin);
								}else if(lyncPIN.equals("")){
									addProps.put("ATTRIB_VALUE", "automatic");
								}else{
									addProps.put("ATTRIB_VALUE", lyncPIN);
								}	
								lyncAuditPropList.add(addProps);
							}
								
						}
					}
				}
			}
			String[] wfStatusColumns = new String[]{"displayName","description","sAMAccountName","userPrincipalName","mail"};
			// Only workflow types 0 and 1 copy up to five summary attributes into the bulk result
			// row. No update is issued when none of them changed.
			if( (workFlowType == 0 || workFlowType == 1) &&
		    		 (this.fcNativeProperties.getPropList() != null && this.fcNativeProperties.getPropList().size() != 0) )
		     {
				ArrayList<Hashtable> fcNatPropList = this.fcNativeProperties.getPropList();
				int updateColCount = 0;
				
				UpdateQuery query = new UpdateQueryImpl("FcBulkUserSingleVals");
				Criteria crit = new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_ID"), objectIndexId, 0);
				crit = crit.and(new Criteria(Column.getColumn("FcBulkUserSingleVals", "OBJECT_INDEX_TYPE"), Integer.valueOf(FcExecuteActionConstants.resultDataId), 0));
				query.setCriteria(crit);						
				for(int i=0; i<fcNatPropList.size() && updateColCount < wfStatusColumns.length; i++) {
						Hashtable prop = (Hashtable)fcNatPropList.get(i);
						String ldapName = (String) prop.get("ATTRIB_LDAP_NAME");
						if(Arrays.asList(wfStatusColumns).contains(ldapName) && prop.get("ATTRIB_COLUMN_NAME")!=null){
							query.setUpdateColumn((String)prop.get("ATTRIB_COLUMN_NAME"),(String) prop.get("ATTRIB_VALUE"));
							updateColCount++;
						}
				}
				if(updateColCount != 0){
					CommonUtil.getPersistence().update(query);
				}
			}
			
			// Fields the user was not authorized to change are reported at the end without
			// changing the status.
			if(!getUnAuthFieldsErrorMsg().equals("")){
	     		if(!isBulkMgmt){
	     			setSingleUserErrorMessage(getUnAuthFieldsErrorMsg());
	     		}else{
	     			nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+getUnAuthFieldsErrorMsg());
	     		}
	     	}
			mgmtLog.log(Level.INFO," Fc User Modification Listener finished ");
		}
		catch (Exception e) {
			handleExceptionAndSetErrorStatusMessage(e);
		}
	}
}
