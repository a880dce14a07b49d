package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class FcResourceMailboxCreationListener extends FcADMgmtListener {

	String userName = null;	
	String ouName = null;
	ArrayList groupList = null;		
	Hashtable auditLogProps = new Hashtable();
	String upn = "";
	String distinguishedName = "";
	String searchString = "";
	String archiveDB = null;
	String archiveDomain = null;
	String resourceType = "";
	String customScriptResult = "";

	ArrayList<Hashtable> customList;

	@Override
	public void doAction(Long creationId, String domainName,
			FcLayout executeLayout, FcFormDataContainer fromClientData,
			FcFormDataContainer userData, FcFormDataContainer adData,
			FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm) {
		doAction(creationId, domainName, executeLayout, fromClientData, userData, adData,fcIamApps,loginId);
	}

	@Override
	public void doAction(Long creationId, String domainName,
			FcLayout executeLayout, FcFormDataContainer fromClientData,
			FcFormDataContainer userData, FcFormDataContainer adData,
			FcIamApps fcIamApps, Long loginId) {

		this.creationId = creationId;
		this.domainName = domainName;
		this.executeLayout = executeLayout;
		this.fromClientData = fromClientData;
		this.userData = userData;

		this.fcIamApps = fcIamApps;
		this.loginId = loginId;

		createResourceMailbox();
	}

	public void createResourceMailbox() {

		try {
			mgmtLog.log(Level.INFO," Fc Resource Mailbox creation Started ");

			setSourceAction("admp.deleg.hdt_deleg.cre_role.action_name.mailbox_mgmt");
			initClientData();

			FcNativeProperties fcNativeProperties = this.fcNativeProperties;
			PowerShellCommand powerShellCommand = new PowerShellCommand();
			fcNativeProperties.setPowerShellCommand(powerShellCommand);

			Properties ldapVsValueProps = new Properties();		

			addAttributeToNativeProps(fromClientData, fcNativeProperties,ldapVsValueProps);

			customList=updateCustomAttributeProperties(fromClientData);


			Properties props = fcNativeProperties.getProps();
			userName = props.getProperty("userName");
			ouName = props.getProperty("OUName");
			groupList = fcNativeProperties.getGroupList();

			String escapedUserName = CommonUtil.escapeString(userName,UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);			
			String mailBoxStore = null;
			String mailBoxServer = null;
			String mailAlias = null;
			Integer exchVersion = 0;

			if(!isADSelected){				

				nativeStatusProps.setProperty("CREATION_STATUS","NO_AD");
				nativeStatusProps.setProperty("STATUS_MESSAGE","");
				nativeStatusProps.setProperty("CREATION_IMAGE","");

				if(!isBulkMgmt){
					nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
				}else{
					nativeStatusProps.put("CREATION_MESSAGE","");
				}
				return;
			}

			ArrayList<Hashtable> nonExchPropList = fcNativeProperties.getNonExchAttributeList();
			ArrayList mailBoxRights = new ArrayList();			

			if (props.get("mailAlias") != null) {
				mailAlias = props.getProperty("mailAlias");
			}
			if (props.get("upn") != null) {
				upn = props.getProperty("upn");
			}
			if (props.get("homeMDB") != null) {
				mailBoxStore = props.getProperty("homeMDB");
			}
			if (props.get("msExchHomeServerName") != null) {
				mailBoxServer = props.getProperty("msExchHomeServerName");
			}
			if (props.get("msExchArchiveDatabaseLink") != null) {
				archiveDB = props.getProperty("msExchArchiveDatabaseLink");
			}
			if (props.get("msExchArchiveAddress") != null) {
				archiveDomain = props.getProperty("msExchArchiveAddress");
			}		
			if (permissionProps.get("mailBox")!=null && ((Properties)permissionProps.get("mailBox")).get("folderPermissions")!=null){
				ArrayList<Properties> permissionPropsList = (ArrayList) ((Properties)permissionProps.get("mailBox")).get("folderPermissions");

				for (Properties permissionProp:permissionPropsList){
					Properties prop=new Properties();
					String dn =  permissionProp.get("DN").toString();
					prop.put( "DN", SidTableUtil.getSIDFromDN(dn,domainName));
					prop.put("ACCESS_MASK",Long.parseLong(permissionProp.get("ACCESS_MASK").toString()));
					prop.put("INHERIT_TYPE_FLAG",0L);
					prop.put("ACE_TYPE",Long.parseLong(permissionProp.get("ACE_TYPE").toString()));
					mailBoxRights.add(prop);
				}
			}
			mgmtLog.log(Level.INFO," Resource Mailbox Creation : domainName " + domainName);
			mgmtLog.log(Level.INFO," LoginId  " + loginId);
			mgmtLog.log(Level.INFO," OU Name :" + ouName);
			mgmtLog.log(Level.INFO," User Name :" + userName);
			mgmtLog.log(Level.INFO," getPropsList " + fcNativeProperties.getPropList());
			mgmtLog.log(Level.INFO," nonExchPropList "+ nonExchPropList);
			mgmtLog.log(Level.INFO," modifyList " + fcNativeProperties.getModifyList());
			mgmtLog.log(Level.INFO," GroupsList " + groupList);
			mgmtLog.log(Level.INFO," customList "+ customList);
			mgmtLog.log(Level.INFO," UM Policy Details"+(Properties) props.get("msExchUMMailBoxPolicy"));
			mgmtLog.log(Level.INFO," Retention Policy Details"+props.get("msExchMailboxTemplateLink"));
			mgmtLog.log(Level.INFO," msExchArchiveDatabaseLink "+ archiveDB);
			mgmtLog.log(Level.INFO," msExchArchiveAddress "+ archiveDomain);

			auditLogProps.put("domainName", domainName);
			auditLogProps.put("userName", userName);
			auditLogProps.put("propList", fcNativeProperties.getPropList());
			auditLogProps.put("modifyList", fcNativeProperties.getModifyList());
			auditLogProps.put("nonExchPropList", nonExchPropList);
			auditLogProps.put("groupList", groupList);
			auditLogProps.put("customList", customList);
			if(props.get("msExchUMMailBoxPolicy")!=null){
				auditLogProps.put("UM Policy Details",(Properties) props.get("msExchUMMailBoxPolicy"));
			}
			if (props.get("msExchMailboxTemplateLink")!=null){
				auditLogProps.put("Retention Policy Details",props.get("msExchMailboxTemplateLink"));
			}
			if (props.get("customScriptDetails") != null){
				auditLogProps.put("CustomScriptDetails",(Properties)props.get("customScriptDetails"));
			}

			exchVersion = ExchangeUtil.getExchangeServerType(mailBoxServer);

			Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailBoxServer);
			String info = ADHandler.createResourceMailBox(domainName, loginId,userName, userName, ouName,
					mailAlias, mailBoxStore, exchangeServerDetails,mailBoxRights,resourceType);		

			if(info.length()!=0) {
				Hashtable hash = new Hashtable();
				if(info.contains("admp.mgmt.mailbox.permission.error")){
					info = info.replace("admp.mgmt.mailbox.permission.error", rb.getString("admp.mgmt.mailbox.permission.error"));					
					hash.put("ERROR_MESSAGE",info);
				}else{
					hash.put("ERROR_MESSAGE",MessageFormat.format(
							rb.getString(getErrorStatus()),rb.getString(info)));
				}
				hash.put("NATIVE_ERROR_MESSAGE","");
				nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
				((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
				nativeStatusProps.setProperty("STATUS_MESSAGE","");
				nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");				
				nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
				nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");				
			} else {

				MgmtUtil.updateMailServer(fcNativeProperties.getPropList(), exchangeServerDetails);

				ArrayList<Hashtable> propsList = fcNativeProperties.getPropList();
				removeProxyAddressesWithUserName(userName, propsList);
				nativeStatusProps.setProperty("CREATION_STATUS","SUCCESS");
				nativeStatusProps.setProperty("STATUS_MESSAGE",rb.
						getString("admp.reports.common.status_msg.successfully_created"));
				nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
				searchString = "(&(objectClass=user)(objectCategory=user)(name=" + escapeLdapFilterValue(userName) +"))";
				NativeError exchPropError = ADHandler.searchAndModifyUser(domainName, loginId, ouName,
						searchString, null , null , 
						fcNativeProperties.getPropList(), nonExchPropList,
						new ArrayList(), new ArrayList(), groupList, false);
				nativeStatusProps = getSingleSMErrorMessage(exchPropError);				
			}

			String CREATION_STATUS=nativeStatusProps.getProperty("CREATION_STATUS");

			// if mailbox is created successfully and ther are custom attributes, it will populate the modified values to nativStatusProps
			if(!CREATION_STATUS.equalsIgnoreCase("SEVERE") && !customList.isEmpty()) {
				NativeError customError = ADHandler.searchAndModifyUser(
						domainName, loginId, ouName,
						searchString, null , null , 
						customList,
						new ArrayList(), new ArrayList(), new ArrayList(),
						new ArrayList(), false);				

				if (!isBulkMgmt) {
					AddUserErrorHandler.setSingleUserCustomAttributesError(
							rb, nativeStatusProps, customError, searchString);
				} else {
					AddUserErrorHandler.setBulkUserCustomAttributesError(
							rb, nativeStatusProps, customError, searchString);
				}
			}

			if(!CREATION_STATUS.equalsIgnoreCase("SEVERE")){
				distinguishedName = "CN="+escapedUserName+","+ouName;

				if (props.get("msExchPoliciesIncluded") != null && (props.get("msExchPoliciesIncluded")).equals("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}")){
					ADHandler.updateEmailPolicy(domainName, loginId, distinguishedName, exchangeServerDetails);
				}

				if (powerShellCommand.hasParams()) {
					String command = "Set-CalendarProcessing";
					if(exchVersion.intValue() < 2010)
						command = "Set-MailboxCalendarSettings";
					powerShellCommand.addCommand(command);
					powerShellCommand.setIdentity(userName);						
					String msg = ADHandler.executePowershellCMD(domainName,loginId, distinguishedName, powerShellCommand,exchangeServerDetails);
					if (msg.trim().length()>0) {

						ArrayList<Hashtable> messageList = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
						if(messageList == null)
							messageList = new ArrayList<Hashtable>();

						Hashtable errorHash = new Hashtable();
						errorHash.put("ERROR_MESSAGE",msg);			 
						messageList.add(errorHash);

						nativeStatusProps.put("CREATION_MESSAGE",messageList);
						nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");

					}
				}
				if (props.get("msExchHideFromAddressLists") != null && props.getProperty("msExchHideFromAddressLists").equalsIgnoreCase("true")) {
					String  hideFromAddrListErr = ADHandler.setExchangeAttribute(domainName, loginId.longValue(), distinguishedName, "mailBox", "true",
							exchangeServerDetails, "msExchHideFromAddressLists");
					if (hideFromAddrListErr.trim().length()>0) {

						ArrayList<Hashtable> messageList = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
						if(messageList == null)
							messageList = new ArrayList<Hashtable>();

						Hashtable errorHash = new Hashtable();
						errorHash.put("ERROR_MESSAGE",hideFromAddrListErr);			 
						messageList.add(errorHash);

						nativeStatusProps.put("CREATION_MESSAGE",messageList);
						nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
					}	
				}		
				if(props.get("msExchUMMailBoxPolicy")!=null){
					Properties umPolicyDetails = (Properties) props.get("msExchUMMailBoxPolicy");
					mgmtLog.log(Level.INFO," umPolicyDetails "+umPolicyDetails);
					if(mailBoxServer  != null){
						int index = mailBoxServer.lastIndexOf("cn=");
						if(index != -1 && mailBoxServer.trim().length() > index + 3){
							String exchangeServerName = mailBoxServer.substring(index+3);
							String umPolicyResult=ADHandler.enableUMMailbox(domainName, loginId, exchangeServerName, distinguishedName, 
									(String) umPolicyDetails.get("policyName"), (String)umPolicyDetails.get("extension"), (String)umPolicyDetails.get("pin"), 
									(String)umPolicyDetails.get("resetPin"), (String) umPolicyDetails.get("SIPResourceIdentifier"),exchangeServerDetails);
							if(umPolicyResult.trim().length()>0){
								if(!isBulkMgmt)
									setSingleUserErrorMessage(umPolicyResult);
								else
									nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString(umPolicyResult));
							}
						}
					}					
				}

				if(archiveDB!=null && archiveDomain !=null && (!archiveDB.equals("") || !archiveDomain.equals(""))){
					if(exchVersion.intValue() >= 2010){
						boolean isRemote=false;
						if(!archiveDomain.equals("")){
							isRemote=true;
						}
						String msg ="";
						msg = ADHandler.enableArchiveMailbox(domainName, loginId.longValue(), distinguishedName,archiveDB ,archiveDomain,exchangeServerDetails,isRemote);
						if(msg.trim().length()>0){
							if(!isBulkMgmt){
								rusMessage = MessageFormat.format(
										rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"),rb.getString(msg))
										+ rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");						
							}else{
								nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(
										rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"),rb.getString(msg)));
							}							
						}				
					}else{						
						rusMessage = MessageFormat.format(
								rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"),rb.getString(""))
								+ MessageFormat.format(
										rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_archive_mail"),rb.getString(mailBoxStore))
										+ rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
					}
				}
				if (props.get("msExchMailboxTemplateLink")!=null) {
					String retentionPolicy=props.getProperty("msExchMailboxTemplateLink");
					if(mailBoxServer  != null){
						int index = mailBoxServer.lastIndexOf("cn=");
						if(index != -1 && mailBoxServer.trim().length() > index + 3){
							String exchangeServerName = mailBoxServer.substring(index+3);
							String retentionPolicyResult=ADHandler.applyRetentionPolicy(domainName, loginId, exchangeServerName, distinguishedName, retentionPolicy,exchangeServerDetails);
							if(retentionPolicyResult.trim().length()>0){
								if(!isBulkMgmt)
									setSingleUserErrorMessage(retentionPolicyResult);
								else
									nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString(retentionPolicyResult));
							}
						}
					}					
				}	
			}

			Properties customScriptProps = (Properties)props.get("customScriptDetails");
			if(customScriptProps != null){
				boolean ignoreWarning = (Boolean) customScriptProps.get("IGNORE_WARNING"); 		
				if (CREATION_STATUS.equalsIgnoreCase("SUCCESS") || (ignoreWarning && CREATION_STATUS.equalsIgnoreCase("WARNING"))) {
					customScriptProps.put("OBJECT_NAME", userName);		
					customScriptResult = customScriptExecution(customScriptProps);
				}
			}

			if(!getUnAuthFieldsErrorMsg().equals("")){

				if(!isBulkMgmt){
					setSingleUserErrorMessage(getUnAuthFieldsErrorMsg());					
				}else{
					nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+getUnAuthFieldsErrorMsg());
				}
			}

			if (!CREATION_STATUS.equalsIgnoreCase("SEVERE") && removedProxyAddresses.size() > 0) {
				setDuplicateProxyAddressError();
			}

			mgmtLog.log(Level.INFO," FcResourceMailboxCreationListener Listener finished ");
		}catch(Exception e){
			mgmtLog.log(Level.SEVERE,"Native Exception : "+e.getMessage());
			e.printStackTrace();
			nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
			nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
			if(isBulkMgmt)
				nativeStatusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.internal_error")+". "+getUnAuthFieldsErrorMsg());
			else
				setSingleUserErrorMessage(rb.getString("admp.mgmt.user_mgmt.cre_single_user.internal_error")+". "+getUnAuthFieldsErrorMsg());
		}
	}

	@Override
	public void setStatusMsgForResponse(HttpServletRequest request){

		request.setAttribute("statusProps", nativeStatusProps);
		request.setAttribute("userName", userName);
		request.setAttribute("rusMessage", rusMessage);
		request.setAttribute("customScriptResult", customScriptResult);

		try {
			String status = nativeStatusProps.getProperty("CREATION_STATUS");			
			// while exception in creating mailbox, not updating the domain datas to success date 
			if (!status.equalsIgnoreCase("SEVERE")){
				DomainHandler.updateDomainDatas(domainName, loginId, new String[] {"User"});
			}
			String hostId = request.getRemoteHost();

			DataObject auditDataObj =CommonUtil.getPersistence().constructDataObject();
			Properties userProps = new Properties();
			userProps.put("distinguishedName", distinguishedName);
			String objectGuid = UserHandler.getUserGUID(userProps, domainName, true);			

			Long audit_id= HDTAuditUtil.fillAuditDetails(loginId, hostId, getReportId(), auditDataObj, rb);
			Long object_id= HDTAuditUtil.fillAuditObjDetails(audit_id,userName, objectGuid, domainName, auditDataObj,HDTAuditUtil.MAILBOX);
			Hashtable audit_info = new Hashtable(); 			
			audit_info.put("object_id", object_id);

			ArrayList<Hashtable> propList = fcNativeProperties.getPropList();
			PowerShellCommand powerShellCommand = fcNativeProperties.getPowerShellCommand();
			propList.addAll(powerShellCommand.getAuditList());

			ArrayList<Hashtable> nonExchPropList = fcNativeProperties.getNonExchAttributeList();
			if(nonExchPropList.size()>0){
				propList.addAll(nonExchPropList);
			}

			if (groupList !=null && !groupList.isEmpty()) {
				Properties grpList = new Properties();
				grpList.put("ATTRIB_LDAP_NAME", "memberOf");
				grpList.put("ATTRIB_VALUE_COUNT", 2L);
				grpList.put("ATTRIB_VALUE", groupList);
				propList.add(grpList);
			}

			Properties props = fcNativeProperties.getProps();

			if (props.get("fullPermission") != null){
				Properties fullPermission = new Properties();
				fullPermission.put("ATTRIB_LDAP_NAME", "FullAccessRights");
				fullPermission.put("ATTRIB_VALUE_COUNT", 1L);
				fullPermission.put("ATTRIB_VALUE",(ArrayList)props.get("fullPermission"));
				propList.add(fullPermission);
			}

			if (permissionProps.get("mailBox")!=null && ((Properties)permissionProps.get("mailBox")).get("folderPermissions")!=null){

				ArrayList<Properties> propsList = (ArrayList)((Properties)permissionProps.get("mailBox")).get("folderPermissions");
				ArrayList objectNames = new ArrayList();
				for (Properties prop : propsList) {
					objectNames.add(prop.get("OBJECT_NAME").toString()+ ":" + getStringFromMaskIDs(prop.get("ACCESS_MASK").toString()));
				}

				Properties permission = new Properties();
				permission.put("ATTRIB_LDAP_NAME", "Permissions");
				permission.put("ATTRIB_VALUE_COUNT", 1L);
				permission.put("ATTRIB_VALUE",objectNames);
				propList.add(permission);
			}

			if (props.get("sendAs") != null){
				ArrayList sIDList=(ArrayList)props.get("sendAs");
				ArrayList dNList= new ArrayList();
				ArrayList remainingSIDs = (ArrayList) sIDList.clone();

				String[] tableArray=new String[] {"ADSMUserGeneralDetails", "ADSMGroupGeneralDetails"};
				String[] requiredColumns=new String[]{"DISTINGUISHED_NAME","SID_STRING"};
				String criteriaColumn="SID_STRING";
				ArrayList dbValuesList=FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns, criteriaColumn, sIDList);
				for (int i=0;i<dbValuesList.size();i++){
					Properties dbValueProp=(Properties)dbValuesList.get(i);
					dNList.add(dbValueProp.getProperty("DISTINGUISHED_NAME"));
					remainingSIDs.remove(dbValueProp.getProperty("SID_STRING"));
				}
				if(!remainingSIDs.isEmpty()){
					dNList.addAll(remainingSIDs);
				}
				Properties sendAsProps = new Properties();
				sendAsProps.put("ATTRIB_LDAP_NAME", "sendAs");
				sendAsProps.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.send_as"));
				sendAsProps.put("ATTRIB_VALUE", dNList);
				propList.add(sendAsProps);
			}

			ArrayList<String> objectOUList = new ArrayList<String> ();
			if(isADSelected) {
				Properties ouProp = new Properties();
				ouProp.put("ATTRIB_LDAP_NAME", "ouName");
				ouProp.put("ATTRIB_VALUE_COUNT", 1L);
				ouProp.put("ATTRIB_VALUE", ouName);
				propList.add(ouProp);
				objectOUList.add(ouName);
			}			
			if (exchOnlineAcceptMsgFrom.size() > 0) {
				ArrayList<String> acceptedList = exchOnlineAcceptMsgFrom;
				Properties acceptedListProp = new Properties();
				acceptedListProp.put("ATTRIB_LDAP_NAME", "AcceptMessagesOnlyFromSendersOrMembers");
				acceptedListProp.put("ATTRIB_VALUE_COUNT", 1L);
				acceptedListProp.put("ATTRIB_VALUE", acceptedList.toString());
				propList.add(acceptedListProp);
			}
			if (exchOnlineRejectMsgFrom.size() > 0) {
				ArrayList<String> rejectedList = exchOnlineRejectMsgFrom;
				Properties rejectedListProp = new Properties();
				rejectedListProp.put("ATTRIB_LDAP_NAME", "RejectMessagesFromSendersOrMembers");
				rejectedListProp.put("ATTRIB_VALUE_COUNT", 1L);
				rejectedListProp.put("ATTRIB_VALUE", rejectedList.toString());
				propList.add(rejectedListProp);
			}

			if (exchOnlineProps.get("ForwardingAddress") != null) {
				Properties prop= new Properties();
				prop.put("ATTRIB_LDAP_NAME", "ForwardingAddress (O365)");
				prop.put("ATTRIB_VALUE_COUNT", 1L);
				prop.put("ATTRIB_VALUE", exchOnlineProps.get("ForwardingAddress").toString());
				propList.add(prop);
			}

			if (exchOnlineProps.get("DeliverToMailboxAndForward") != null) {
				Properties prop = new Properties();
				prop.put("ATTRIB_LDAP_NAME", "DeliverToMailboxAndForward (O365)");
				prop.put("ATTRIB_VALUE_COUNT", 1L);
				prop.put("ATTRIB_VALUE", exchOnlineProps.get("DeliverToMailboxAndForward").toString());
				propList.add(prop);
			}

			if (exchOnlineProps.get("RetentionPolicy") != null) {
				Properties retentionPolicyProp =  new Properties();
				retentionPolicyProp.put("ATTRIB_LDAP_NAME", "RetentionPolicy (O365)");
				retentionPolicyProp.put("ATTRIB_VALUE_COUNT", 1L);
				retentionPolicyProp.put("ATTRIB_VALUE",exchOnlineProps.get("RetentionPolicy").toString());
				propList.add(retentionPolicyProp);
			}

			if (exchOnlineProps.get("SharingPolicy") != null) {
				Properties prop = new Properties();
				prop.put("ATTRIB_LDAP_NAME", "SharingPolicy (O365)");
				prop.put("ATTRIB_VALUE_COUNT", 1L);
				prop.put("ATTRIB_VALUE", exchOnlineProps.get("SharingPolicy").toString());
				propList.add(prop);
			}

			if (exchOnlineProps.get("RoleAssignmentPolicy") != null) {
				Properties prop = new Properties();
				prop.put("ATTRIB_LDAP_NAME", "RoleAssignmentPolicy (O365)");
				prop.put("ATTRIB_VALUE_COUNT", 1L);
				prop.put("ATTRIB_VALUE", exchOnlineProps.get("RoleAssignmentPolicy").toString());
				propList.add(prop);
			}
			if (exchOnlineBookInPolicy.size() > 0) {
				Properties prop = new Properties();
				prop.put("ATTRIB_LDAP_NAME", "AllBookInPolicy (O365)");
				prop.put("ATTRIB_VALUE_COUNT", 1L);
				prop.put("ATTRIB_VALUE", "false");
				propList.add(prop);
				prop = new Properties();
				prop.put("ATTRIB_LDAP_NAME", "BookInPolicy (O365)");
				prop.put("ATTRIB_VALUE_COUNT", 1L);
				prop.put("ATTRIB_VALUE", exchOnlineBookInPolicy.toString());
				propList.add(prop);
			}
			if (exchOnlineResourceDel.size() > 0) {
				Properties prop = new Properties();
				prop.put("ATTRIB_LDAP_NAME", "ResourceDelegates (O365)");
				prop.put("ATTRIB_VALUE_COUNT", 1L);
				prop.put("ATTRIB_VALUE", exchOnlineResourceDel.toString());
				propList.add(prop);
			}

			if (exchOnlineProps.get("AutomateProcessing") != null) {
				Properties prop = new Properties();
				prop.put("ATTRIB_LDAP_NAME", "AutomateProcessing (O365)");
				prop.put("ATTRIB_VALUE_COUNT", 1L);
				if((Boolean)exchOnlineProps.get("AutomateProcessing"))
					prop.put("ATTRIB_VALUE", "AutoAccept");
				else
					prop.put("ATTRIB_VALUE", "AutoUpdate");
				propList.add(prop);
			}
			if (exchOnlineProps.get("ForwardRequestsToDelegates") != null) {
				Properties prop = new Properties();
				prop.put("ATTRIB_LDAP_NAME", "ForwardRequestsToDelegates (O365)");
				prop.put("ATTRIB_VALUE_COUNT", 1L);
				prop.put("ATTRIB_VALUE", exchOnlineProps.get("ForwardRequestsToDelegates").toString());
				propList.add(prop);
			}
			if (exchOnlineRequestInPolicy.size() > 0) {
				Properties prop = new Properties();
				prop.put("ATTRIB_LDAP_NAME", "AllRequestInPolicy (O365)");
				prop.put("ATTRIB_VALUE_COUNT", 1L);
				prop.put("ATTRIB_VALUE", "false");
				propList.add(prop);
				prop = new Properties();
				prop.put("ATTRIB_LDAP_NAME", "RequestInPolicy (O365)");
				prop.put("ATTRIB_VALUE_COUNT", 1L);
				prop.put("ATTRIB_VALUE", exchOnlineRequestInPolicy.toString());
				propList.add(prop);
			}
			if (exchOnlineRequestOutPolicy.size() > 0) {
				Properties prop = new Properties();
				prop.put("ATTRIB_LDAP_NAME", "AllRequestOutOfPolicy (O365)");
				prop.put("ATTRIB_VALUE_COUNT", 1L);
				prop.put("ATTRIB_VALUE", "false");
				propList.add(prop);
				prop = new Properties();
				prop.put("ATTRIB_LDAP_NAME", "RequestOutOfPolicy (O365)");
				prop.put("ATTRIB_VALUE_COUNT", 1L);
				prop.put("ATTRIB_VALUE", exchOnlineRequestOutPolicy.toString());
				propList.add(prop);
			}

			if (exchOnlineEmailAddresses.size() > 0) {
				Properties prop = new Properties();
				prop.put("ATTRIB_LDAP_NAME", "Additional E-mail (O365)");
				prop.put("ATTRIB_VALUE_COUNT", 1L);
				prop.put("ATTRIB_VALUE", exchOnlineEmailAddresses.toString());
				propList.add(prop);
			}

			if(props.getProperty("mailAttribtueValue") != null){
				Properties emailProp = new Properties();
				emailProp.put("ATTRIB_LDAP_NAME", "mail");
				emailProp.put("ATTRIB_DISP_NAME",rb.getString("admp.common.attrib_disp_name.e_mail_address"));
				emailProp.put("ATTRIB_VALUE", props.getProperty("mailAttribtueValue"));
				propList.add(emailProp);
			}
			if (props.get("msExchMailboxTemplateLink") != null) {
				Properties retentionProp =  new Properties();
				retentionProp.put("ATTRIB_LDAP_NAME", "msExchMailboxTemplateLink");
				retentionProp.put("ATTRIB_DISP_NAME",rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_retention_policy"));
				retentionProp.put("ATTRIB_VALUE",props.get("msExchMailboxTemplateLink"));
				propList.add(retentionProp);
			}				

			for(int ijk=0 ; ijk<customList.size() ;ijk++) {
				Hashtable customHash = customList.get(ijk);
				Properties customProp = new Properties();
				customProp.put("ATTRIB_LDAP_NAME" , customHash.get("ATTRIB_LDAP_NAME"));
				customProp.put("ATTRIB_VALUE_COUNT" , 1L );
				customProp.put("ATTRIB_VALUE" , customHash.get("ATTRIB_VALUE"));
				propList.add(customProp);
			}
			if (props.get("customScriptDetails") != null) {
				Properties customScriptDetails = (Properties) props.get("customScriptDetails");
				Properties customScript = new Properties();
				customScript.put("ATTRIB_LDAP_NAME","CustomScript");
				customScript.put("ATTRIB_VALUE_COUNT",1l);
				customScript.put("ATTRIB_VALUE",customScriptDetails.getProperty("SCRIPT_COMMAND"));
				propList.add(customScript);
			}

			Long tid = new Long(request.getParameter("templateId"));
			Properties propToAudit = new Properties();
			propToAudit.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
			propToAudit.put("ATTRIB_VALUE",FcLayoutViewHandler.getLayoutName(tid, rb));
			propList.add(propToAudit);						

			String creationStatus = nativeStatusProps.getProperty("STATUS_MESSAGE");
			ArrayList creationMsg = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
			if(creationMsg !=null && !creationMsg.isEmpty()){
				if(creationStatus !=null && creationStatus.trim().length() > 0){
					creationStatus = creationStatus +rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_but_follng_error_occured");
				}
				for (int i=0;i<creationMsg.size();i++) {
					Hashtable creationMessage = (Hashtable)creationMsg.get(i);					
					creationStatus = creationStatus+ rb.getString((String)creationMessage.get("ERROR_MESSAGE"));
					if(creationMessage.get("NATIVE_ERROR_MESSAGE") != null)
						creationStatus = creationStatus+creationMessage.get("NATIVE_ERROR_MESSAGE");
					if(creationMessage.get("ERROR_CODE") !=null)
						creationStatus = creationStatus+" - "+rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code") +
						" - " + creationMessage.get("ERROR_CODE");					
				}
			}
			if(!rusMessage.equals("")) {
				creationStatus +=rusMessage;
			}

			String actionName = (String)auditDataObj.getFirstRow("ADSMAuditDetails").get("ACTION_NAME");			


			if (!isADSelected)
				removeADAudits(propList);

			TechAuditAPI.getInstance().auditSharedMailboxModification(loginId, rb.getString(actionName), 
					userName,domainName, propList,
					fcNativeProperties.getModifyList(), creationStatus, object_id,auditDataObj, rb);

			String  statusMessage = "";

			if(nativeStatusProps.get("CREATION_MESSAGE") == null) 
				statusMessage = rb.getString(getSuccessStatus());
			else
				statusMessage = creationStatus;

			audit_info.put("error_msg",statusMessage);
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
			CommonUtil.getPersistence().update(auditDataObj);

			if (!isBulkMgmt && nativeStatusProps.getProperty("CREATION_STATUS")!=null && !nativeStatusProps.getProperty("CREATION_STATUS").equals("SEVERE")) {
				Integer userObjectId = 1;			
				Integer layoutType = 0;
				Long layoutId = 0L;				
				String manager = "";
				FcLayoutField field ;
				if(userData.get(FcExecuteActionConstants.ROOM_MAILBOX_CREATION_MANAGER_FIELD_ID)!=null)
					field = userData.get(FcExecuteActionConstants.ROOM_MAILBOX_CREATION_MANAGER_FIELD_ID);
				else if(fromClientData.get(FcExecuteActionConstants.ROOM_MAILBOX_CREATION_MANAGER_FIELD_ID)!=null)
					field = fromClientData.get(FcExecuteActionConstants.ROOM_MAILBOX_CREATION_MANAGER_FIELD_ID);
				else if(userData.get(FcExecuteActionConstants.EQUIPMENT_MAILBOX_CREATION_MANAGER_FIELD_ID)!=null)
					field = userData.get(FcExecuteActionConstants.EQUIPMENT_MAILBOX_CREATION_MANAGER_FIELD_ID);
				else
					field = fromClientData.get(FcExecuteActionConstants.EQUIPMENT_MAILBOX_CREATION_MANAGER_FIELD_ID);
				if(field!=null){
					FcManager fcManager = (FcManager) field.getIComponent();
					manager = (fcManager.getDn() != null)?fcManager.getDn():"";
				}
				viewId =  FcExecuteActionConstants.RMB_LAYOUT_VIEW_ID;
				triggerNotifiation(audit_id,object_id,userName,manager,null,userObjectId,getReportId(),domainName,rb,objectOUList);
				triggerCustomAction(object_id,userName,manager,null,userObjectId,getReportId(),domainName,rb,objectOUList);
			}

		}   catch (Exception ex) {
			ex.printStackTrace();
		}								
	}

	@Override
	public void setIsCreationSuccess(){
		if(nativeStatusProps!=null){
			String creationStatus = nativeStatusProps.getProperty("CREATION_STATUS");
			if (!creationStatus.equalsIgnoreCase("SEVERE"))
			{
				setIsCreationSuccess(true);
			}
		}
		else
		{
			setIsCreationSuccess(false);
		}
	}

	public Properties getSingleSMErrorMessage(NativeError statusObject) {
		String statusMessage = rb.getString(getSuccessStatus());

		Properties statusProps = new Properties();

		ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
		ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
		String errorSeverity = null;
		if (statusObject.getErrorMessage(domainName,rb) != null) {
			errorList = statusObject.getErrorList(domainName);
			errorSeverity = statusObject.getSeverityLevel(domainName);
			if (errorSeverity != null)
				statusProps.setProperty("CREATION_STATUS", errorSeverity);
			statusProps.put("CREATION_MESSAGE", errorList);
			statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
			return statusProps;
		} else if ((statusObject.getErrorMessage(distinguishedName,rb) != null)) {
			errorList = statusObject.getErrorList(distinguishedName);			
			errorSeverity = statusObject.getSeverityLevel(distinguishedName);
			if (errorSeverity != null)
				statusProps.setProperty("CREATION_STATUS", errorSeverity);
			statusProps.put("CREATION_MESSAGE", errorList);
			statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
			return statusProps;
		} else if ((statusObject.getErrorMessage(searchString,rb) != null)) {
			errorList = statusObject.getErrorList(searchString);
			errorSeverity = statusObject.getSeverityLevel(searchString);
			if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
				statusProps.setProperty("CREATION_STATUS", errorSeverity);
				statusProps.put("CREATION_MESSAGE", errorList);
				statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
				statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
				return statusProps;
			} else {
				if (!errorList.isEmpty()) {
					for (Hashtable hashtable : errorList) {
						messageList.add(hashtable);
					}
				}
			}			
		}

		for (Object object : groupList) {			
			if ((statusObject.getErrorMessage(object,rb) != null)) {
				errorList = statusObject.getErrorList(object);
				if (!errorList.isEmpty()) {
					for (Hashtable hashtable : errorList) {
						messageList.add(hashtable);
					}
				}
			}
		}
		if (messageList.size() > 0) {
			statusProps.setProperty("CREATION_STATUS", "WARNING");
			statusProps.setProperty("STATUS_MESSAGE", statusMessage);
			statusProps.put("CREATION_MESSAGE", messageList);
			statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
			return statusProps;
		} else {
			statusProps.setProperty("CREATION_STATUS", "SUCCESS");
			statusProps.setProperty("STATUS_MESSAGE", statusMessage);
			statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
			return statusProps;
		}

	}

	@Override
	public boolean getIsBulkMgmt() {
		return false;
	}
	@Override
	public Properties getNativeStatusProps() {
		return null;
	}	
	@Override
	public void setSingleUserErrorMessage(String errorMessage){		
		ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
		messageList = (ArrayList)nativeStatusProps.get("CREATION_MESSAGE");
		if(messageList == null)
			messageList = new ArrayList<Hashtable>();
		Hashtable errorHash = new Hashtable();
		errorHash.put("ERROR_MESSAGE",errorMessage);			 
		messageList.add(errorHash);
		if(!isADSelected)
			nativeStatusProps.put("CREATION_STATUS", "SEVERE");
		nativeStatusProps.put("CREATION_MESSAGE",messageList);
		nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
	}

	public void initClientData(){

	}

	private static String escapeLdapFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\u0000':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
	public void addAttributeToNativeProps(FcFormDataContainer fromClientData,FcNativeProperties fcNativeProperties,
			Properties ldapVsValueProps) throws Exception{
	}
	public Integer getReportId(){
		return 0;							
	}
	@Override
	public Long getTemplateCategoryId(){
		return 0L;							
	}
	public String getSuccessStatus(){
		return "";
	}
	public String getErrorStatus(){
		return "";
	}
	@Override
	public void setFieldValueList(Properties fieldValue){		
	}

	public ArrayList<Hashtable> updateCustomAttributeProperties(FcFormDataContainer fromClientData){
		return new ArrayList<Hashtable>();		
	}	
	public void removeADAudits(ArrayList<Hashtable> propList) {
		HashSet<String> adOnlyLdaps = new HashSet<String>();
		FcLayoutField fcLayoutField=null;
		//Getting list of fields from final map(fromClientData)
		for (Enumeration<FcLayoutField> e = fromClientData.elements(); e.hasMoreElements();) {
			fcLayoutField = e.nextElement();

			Integer iamAppId = fcLayoutField.getIamAppId();
			if(iamAppId.intValue() == FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue() && !isADSelected &&
					fcLayoutField.getChildFieldArr() != null && fcLayoutField.getChildFieldArr().size() <= 0){

				ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
				for (FcAttributes fcAttribute : fcAttributeList) {
					String attributeName = fcAttribute.getAttribLdapName();
					adOnlyLdaps.add(attributeName);
				}
			}
		}

		for(int i=0; i<propList.size(); i++){
			Hashtable prop = propList.get(i);
			String attribLdapName = (String) prop.get("ATTRIB_LDAP_NAME");

			if(attribLdapName != null && adOnlyLdaps.contains(attribLdapName)) {
				propList.remove(i--);
			}
		}
	}
}
