/*
 * Creates a linked mailbox user in a directory domain from a submitted form, applies follow-up
 * mailbox settings, and records the outcome for the web response and the audit trail. doAction
 * stores the request context in inherited fields and calls createLinkedMailbox. That method reads
 * the native properties built from the form and calls ADHandler.createLinkedMailBox. Unless the
 * result is SEVERE, it then modifies the new user's attributes, custom attributes, send-as rights,
 * address-list visibility, UM policy, archive and retention policy. Status builds up in the
 * inherited nativeStatusProps under CREATION_STATUS, CREATION_MESSAGE, CREATION_IMAGE and the
 * style key. setStatusMsgForResponse reads that state afterwards to fill the request, write the
 * audit record and trigger notifications.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLinkedMailboxMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class FcLinkedMailboxCreationListener extends FcADMgmtListener{

	/**
	 * Read from the native properties in createLinkedMailbox and reused by setStatusMsgForResponse
	 * for the request attributes, the audit object and notifications, so both methods must run on
	 * the same instance.
	 */
	String userName=null;
	String ouName=null;
	/**
	 * Raw list taken from fcNativeProperties.getGroupList(); it is passed to the user modify call,
	 * and each entry is also used as an error key in getSingleSMErrorMessage.
	 */
	ArrayList groupList=null;
	/**
	 * Created once per instance and filled with the values of each creation; later runs on the
	 * same instance overwrite the same keys.
	 */
	Hashtable auditLogProps=new Hashtable();
	/**
	 * Starts empty and is only replaced when the native properties carry a upn, so
	 * createLinkedMailBox receives an empty string rather than null on a first run without one.
	 */
	String upn="";
	/**
	 * Built after creation as CN=<escaped name>,<OU>; it is the target of every follow-up mailbox
	 * call and one of the error keys checked in getSingleSMErrorMessage.
	 */
	String distinguishedName="";
	/**
	 * LDAP filter that locates the new user for both modify calls; it also serves as an error key
	 * when reading their results.
	 */
	String searchString="";
	/**
	 * The archive step runs only when both archive fields are non-null and at least one of them is
	 * non-empty.
	 */
	String archiveDB = null;
	String archiveDomain = null;
	/**
	 * Custom attribute entries, each a Hashtable read for ATTRIB_LDAP_NAME and ATTRIB_VALUE;
	 * applied in a separate modify call and copied into the audit list.
	 */
	ArrayList<Hashtable> customList;
	/**
	 * Holds the output of the custom script run and is exposed to the response as
	 * customScriptResult.
	 */
	String customScriptResult ="";
	
	
	
	 /**
	  * Overload that ignores executeLayoutForm and delegates to the eight-argument doAction.
	  */
	 public void doAction(Long creationId, String domainName,
	            FcLayout executeLayout, FcFormDataContainer fromClientData,
	            FcFormDataContainer userData, FcFormDataContainer adData,
	            FcIamApps fcIamApps, Long loginId,FcLayout executeLayoutForm) 
	 {
		 doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps,loginId);
	 }
	
	
	
	 /**
	  * Copies the call context into inherited fields, because createLinkedMailbox and the helpers
	  * read them instead of taking parameters.
	  */
	 public void doAction(Long creationId, String domainName,
	            FcLayout executeLayout, FcFormDataContainer fromClientData,
	            FcFormDataContainer userData, FcFormDataContainer adData,
	            FcIamApps fcIamApps, Long loginId)
	    {
	        this.creationId = creationId;
	        this.domainName = domainName;
	        this.executeLayout = executeLayout;
	        this.fromClientData = fromClientData;
	        this.userData = userData;
	        this.fcIamApps = fcIamApps;
	        // Reset on each call so that script output from an earlier run on this instance does
	        // not reach this response.
	        customScriptResult ="";
	        this.loginId = loginId;
	        createLinkedMailbox();
	      
	    }

	/**
	 * Runs the whole creation. Any exception is caught here and turns the status into SEVERE, so
	 * callers never see it thrown.
	 */
	public void createLinkedMailbox()
	{
		try{
			mgmtLog.log(Level.INFO," Fc Linked Mailbox creation Started ");
			setSourceAction("admp.deleg.hdt_deleg.cre_role.action_name.mailbox_mgmt");
			
			// These calls on the shared handler instance prepare fromClientData in a fixed order,
			// ending with the copy of field values. The native properties are read afterwards.
			FcLinkedMailboxMgmtHandler.getInstance().updateFieldsTableName(fromClientData);
			FcLinkedMailboxMgmtHandler.getInstance().initDataObjForFieldsToAttributes();
			FcLinkedMailboxMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
			FcLinkedMailboxMgmtHandler.getInstance().updateFieldsActionId(fromClientData);
			FcLinkedMailboxMgmtHandler.getInstance().updateDefaultComponentId(fromClientData);
			FcLinkedMailboxMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
			
			// The inherited native properties are filled by addAttributeToNativeProps inside
			// updateCustomAttributeProperties, so props must be read only after the next line.
			FcNativeProperties fcNativeProperties = super.fcNativeProperties;
			customList = updateCustomAttributeProperties(fromClientData);
			
			Properties props=fcNativeProperties.getProps();
			userName = props.getProperty("userName");
			ouName = props.getProperty("OUName");
			groupList = (ArrayList)fcNativeProperties.getGroupList();
			// The escaped name is used only in the distinguished name built after creation. The
			// LDAP search filter uses its own escaping.
			String escapedUserName=CommonUtil.escapeString(userName,UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
			String mailBoxStore=null;
			String mailBoxServer=null;
			String mailAlias =null;
			// Stays 0 until the server type is resolved just before creation; the archive step
			// requires it to be at least 2010.
			Integer exchVersion = 0;
			Properties exchangeServerDetails = new Properties();
			String linkedMasterAccount =  null;
			String linkedDomainName = null;
			// Stays empty here and is only logged and audited.
			ArrayList<Hashtable> nonExchPropList=new ArrayList<>();
			ArrayList mailBoxRights = new ArrayList();
			
			// Optional values are copied only when present; absent ones stay null and are passed
			// to createLinkedMailBox as null.
			if(props.get("mailAlias")!=null)
			{
				mailAlias=props.getProperty("mailAlias");
			}
			if(props.get("upn")!=null)
			{
				upn=props.getProperty("upn");
			}
			if(props.get("homeMDB")!=null)
			{
				mailBoxStore = props.getProperty("homeMDB");
			}
			if(props.get("msExchHomeServerName")!=null)
			{
				mailBoxServer = props.getProperty("msExchHomeServerName");
			}
			// Converts the selected full-permission entries into native ACE properties that seed
			// the rights list passed to mailbox creation.
			if(props.get("fullPermission") != null )
			{
				mailBoxRights = setFullPermissionToNative((ArrayList)props.get("fullPermission"),true);
			}
			
			// Folder permissions come from the inherited permissionProps under the mailBox entry
			// and are appended to the same rights list.
			if(permissionProps.get("mailBox")!= null && ((Properties)permissionProps.get("mailBox")).get("folderPermissions") !=null)
			{
				ArrayList<Properties> permissionPropsList = (ArrayList) ((Properties)permissionProps.get("mailBox")).get("folderPermissions");
				for (Properties permissionProp : permissionPropsList) 
				{
					Properties prop = new Properties();
					// The DN is turned into a SID for the domain, and the mask and ACE type are
					// parsed as Long; a non-numeric value throws NumberFormatException, which the
					// outer catch turns into SEVERE.
					String dn = permissionProp.get("DN").toString();
					prop.put("DN", SidTableUtil.getSIDFromDN(dn, domainName));
					prop.put("ACCESS_MASK",Long.parseLong(permissionProp.get("ACCESS_MASK").toString()));
				    // Each folder permission entry gets an inheritance flag of 0, whatever the
				    // form supplied.
				    prop.put("INHERIT_TYPE_FLAG",0L);
				    prop.put("ACE_TYPE",Long.parseLong(permissionProp.get("ACE_TYPE").toString()));
				    mailBoxRights.add(prop);
				}
			}
			
			if(props.get("msExchArchiveDatabaseLink") != null)
			{
				archiveDB = props.getProperty("msExchArchiveDatabaseLink");
			}
			if(props.get("msExchArchiveAddress") != null)
			{
				archiveDomain = props.getProperty("msExchArchiveAddress");
			}
			if(props.get("linkedMasterAccount") != null)
			{
				linkedMasterAccount = props.getProperty("linkedMasterAccount");
				// The linked master account's domain is derived from its DN, and both are handed
				// to createLinkedMailBox.
				linkedDomainName =DomainUtil.getDomainNamefromDN(linkedMasterAccount);
			}
			
			
			mgmtLog.log(Level.INFO," Linked Mailbox Creation : domainName "+domainName);
			mgmtLog.log(Level.INFO," LoginId  "+loginId);
			mgmtLog.log(Level.INFO," OU Name :"+ouName);
			mgmtLog.log(Level.INFO," User Name :"+userName);
			mgmtLog.log(Level.INFO," getPropsList "+fcNativeProperties.getPropList());
			mgmtLog.log(Level.INFO," nonExchPropList "+nonExchPropList);
			mgmtLog.log(Level.INFO," modifyList "+fcNativeProperties.getModifyList());
			mgmtLog.log(Level.INFO," GroupsList "+groupList);
			mgmtLog.log(Level.INFO," customList "+customList);
			mgmtLog.log(Level.INFO," UM Policy Details"+(Properties)props.get("msExchUMMailBoxPolicy"));
			mgmtLog.log(Level.INFO," Retention Policy Details"+props.get("msExchMailboxTemplateLink"));
			mgmtLog.log(Level.INFO," msExchArchiveDatabaseLink "+archiveDB);
			mgmtLog.log(Level.INFO," msExchArchiveAddress "+archiveDomain);
			mgmtLog.log(Level.INFO," mailBoxFullAccessRights "+mailBoxRights);
			// Hashtable rejects null values with NullPointerException, which is why the optional
			// policy and script entries below are added only when present.
			auditLogProps.put("domainName",domainName);
			auditLogProps.put("userName",userName);
			auditLogProps.put("propList",fcNativeProperties.getPropList());
			auditLogProps.put("modifyList",fcNativeProperties.getModifyList());
			auditLogProps.put("nonExchPropList",nonExchPropList);
			auditLogProps.put("groupList",groupList);
			auditLogProps.put("mailBoxFullAccessRights",mailBoxRights);
			auditLogProps.put("customList",customList);
			
			if(props.get("msExchUMMailBoxPolicy") != null)
	    	{
				auditLogProps.put("UM Policy Details",(Properties)props.get("msExchUMMailBoxPolicy"));
	    	}
			if(props.get("msExchMailboxTemplateLink") != null)
			{
				auditLogProps.put("Retention Policy Details",props.get("msExchMailboxTemplateLink"));
			}
			if(props.get("customScriptDetails") != null)
			{
				auditLogProps.put("CustomScriptDetails",(Properties)props.get("customScriptDetails"));
		    }
			
			
			String info= new String();
			
			 // The server type and server properties come from the chosen home server. An empty
			 // string returned by createLinkedMailBox means success; anything else describes the
			 // error.
			 exchVersion = ExchangeUtil.getExchangeServerType(mailBoxServer);
			 exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,mailBoxServer);
			 info = ADHandler.createLinkedMailBox(domainName,loginId,userName,upn,ouName,mailAlias,mailBoxStore,exchangeServerDetails,mailBoxRights,linkedDomainName,linkedMasterAccount);
			 
			 if(info.length()!=0)
			 {
				 Hashtable hash=new Hashtable();
				 // When the result contains the permission error key, that key is replaced inside
				 // the text by its localized message. Otherwise the whole result is treated as a
				 // resource key and formatted into the linked mailbox error template.
				 if(info.contains("admp.mgmt.mailbox.permission.error"))
				 {
					 info=info.replace("admp.mgmt.mailbox.permission.error",rb.getString("admp.mgmt.mailbox.permission.error"));
					 hash.put("ERROR_MESSAGE",info);
					 	
				 }
				 else
				 {
					 hash.put("ERROR_MESSAGE",(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.Linked_mailbox_error"), rb.getString(info))));
				 }
				
				 hash.put("NATIVE_ERROR_MESSAGE","");
				 // On failure, CREATION_MESSAGE is replaced by a fresh list holding only this
				 // error, and the status becomes SEVERE, which skips all follow-up steps.
				 nativeStatusProps.put("CREATION_MESSAGE",new ArrayList());
				 ((ArrayList)nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
				 nativeStatusProps.setProperty("STATUS_MESSAGE","");
				 nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
				 nativeStatusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
				 nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
				 
			 }
			 else
			 {	
				 
				 // Mail server details are merged into the property list before the user modify
				 // call uses that list.
				 MgmtUtil.updateMailServer(fcNativeProperties.getPropList(), exchangeServerDetails);
				 nativeStatusProps.setProperty("CREATION_STATUS","SUCCESS");	
				 nativeStatusProps.setProperty("STATUS_MESSAGE",rb.getString("admp.reports.common.status_msg.successfully_created"));
				 nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
				 
				 // Escaping keeps the filter literal; for a name a*(b) the clause becomes
				 // name=a\2a\28b\29, so the wildcard and parentheses are matched as text.
				 String userSearchString = "(&(objectClass=user)(objectCategory=user)(name="+escapeLdapFilterValue(userName)+"))" ; 
				 searchString = userSearchString;
				 ArrayList<Hashtable> propsList = fcNativeProperties.getPropList();
				 // Proxy addresses are pruned against the user name before the modify. At the end,
				 // a non-empty removedProxyAddresses adds the duplicate proxy address error.
				 removeProxyAddressesWithUserName(userName, propsList);
				 
				 // Finds the new user by the filter in the OU and applies the property list and
				 // group memberships. The whole status is rebuilt from the result, so the SUCCESS
				 // values set just above are replaced.
				 NativeError exchPropError = ADHandler.searchAndModifyUser(domainName,loginId,ouName, searchString, null, null, fcNativeProperties.getPropList(), new ArrayList(),new ArrayList(),  new ArrayList(),groupList,false);
				 nativeStatusProps = getSingleSMErrorMessage(exchPropError);
				 
			 }
			 // The status is captured once here; every later check uses this value even if later
			 // steps add messages to nativeStatusProps.
			 String CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
			 
			 if(!CREATION_STATUS.equalsIgnoreCase("SEVERE"))
			 {
				 // Custom attributes go in a second modify call with no group list, and their
				 // errors are merged into the status by the bulk or single handler.
				 if(!customList.isEmpty())
				 {
					
					 NativeError customError=ADHandler.searchAndModifyUser(domainName,loginId,ouName, searchString, null, null,customList, new ArrayList(), new ArrayList(),new ArrayList(),new ArrayList(),false);
					
					 if(!isBulkMgmt)
					 {
						 
						 AddUserErrorHandler.setSingleUserCustomAttributesError(rb,nativeStatusProps, customError,searchString);
						
						
					 }
					 else
					 {
						 AddUserErrorHandler.setBulkUserCustomAttributesError(rb,nativeStatusProps, customError,searchString);
					 }
					
				 }
			 }
				 
			 if(!CREATION_STATUS.equalsIgnoreCase("SEVERE"))
			 {
				 
				 // For a name with no characters to escape, such as jdoe, in
				 // OU=Sales,DC=example,DC=com, this yields CN=jdoe,OU=Sales,DC=example,DC=com.
				 distinguishedName="CN="+(escapedUserName)+","+ouName;
				 /**
					 * Update Email policy id
					 */
					 if((props.get("msExchPoliciesIncluded")!= null) && props.get("msExchPoliciesIncluded").equals("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}"))
					 {
							 // The email policy update runs only when msExchPoliciesIncluded
							 // equals this one fixed id string.
							 ADHandler.updateEmailPolicy(domainName,loginId,distinguishedName,exchangeServerDetails);
					 }
					
					/**
					 * Update Send as permission
					 */
					 if(props.get("sendAs")!= null)
					 {
					// Send-as SIDs are granted on the new DN; any combined error text is added as
					// a single-user message, whether or not the run is bulk.
					Hashtable sendAsResultHash = new Hashtable();
					String sendAsErrorMsg="";
					ArrayList sendAsSidList =  (ArrayList)props.get("sendAs");
					sendAsResultHash = updateSendAsAttribute(sendAsSidList,distinguishedName,"add");
					sendAsErrorMsg = getErrorStringForSendAs(sendAsResultHash, sendAsErrorMsg);
					if (sendAsErrorMsg.trim().length()>0) {
					 		setSingleUserErrorMessage(sendAsErrorMsg);
					}
				 }
					
				/**
				 * Hide from address lists
				 */
				 if(props.get("msExchHideFromAddressLists")!= null && props.getProperty("msExchHideFromAddressLists").equalsIgnoreCase("true"))
					 {
					 	
						 // The hide flag is set only for the value true, ignoring case. An error
						 // adds a message and the alert icon but leaves CREATION_STATUS unchanged.
						 String hideFromAddrListErr =null;
						 hideFromAddrListErr = ADHandler.setExchangeAttribute(domainName,loginId.longValue(),distinguishedName,"mailBox","true",exchangeServerDetails,"msExchHideFromAddressLists");
						if(hideFromAddrListErr.trim().length()>0)
						{
							 ArrayList<Hashtable> messageList = (ArrayList<Hashtable>)nativeStatusProps.get("CREATION_MESSAGE");
							 if(messageList == null)
							 {
								 messageList = new ArrayList<Hashtable>();
							 }
							 Hashtable errorHash = new Hashtable();
							 errorHash.put("ERROR_MESSAGE",hideFromAddrListErr);
							 messageList.add(errorHash);
							 nativeStatusProps.put("CREATION_MESSAGE", messageList);
							 nativeStatusProps.setProperty("CREATION_IMAGE","/images/alert.gif");
							 
						}
					 	
					 }
					 
				
			 
			 /**
				 *For UM Mailbox Policy
				 */ 
				
				 if(props.get("msExchUMMailBoxPolicy") != null)
				{
					 // The policy name, extension, pin, resetPin and SIP identifier are all taken
					 // from this Properties entry.
					 Properties umPolicyDetails = (Properties)props.get("msExchUMMailBoxPolicy");
					 mgmtLog.log(Level.INFO," umPolicyDetails "+umPolicyDetails);
					 if(mailBoxServer != null)
					 {
						 // The server name is the text after the last lowercase cn=; for
						 // .../cn=Servers/cn=EXCH01 this gives EXCH01. The length check skips a
						 // value that ends at cn=.
						 int index = mailBoxServer.lastIndexOf("cn=");
						 if(index != -1 && mailBoxServer.trim().length() > (index+3))
						 {
							 String exchangeServerName = mailBoxServer.substring((index+3)); 
							 // An empty result means the UM mailbox was enabled. Single mode adds
							 // the text as a message; bulk mode appends the localized key to
							 // CREATION_MESSAGE as a string.
							 String umPolicyResult =  ADHandler.enableUMMailbox(domainName,loginId,exchangeServerName, distinguishedName,(String)umPolicyDetails.get("policyName"),(String)umPolicyDetails.get("extension"),(String)umPolicyDetails.get("pin"),(String)umPolicyDetails.get("resetPin"),(String)umPolicyDetails.get("SIPResourceIdentifier"),exchangeServerDetails);
							 if(umPolicyResult.trim().length() > 0)
								 {
									 if(!isBulkMgmt)
						    			{
							    			
								 			setSingleUserErrorMessage(umPolicyResult);
							    		}
									 else
									 {
										 nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString(umPolicyResult)); 
									 }
								 }
						 }
					 }
					 
				}
				 // For example, an empty archiveDB with archiveDomain set still enters the block,
				 // and isRemote becomes true because the domain is non-empty.
				 if(archiveDB != null && archiveDomain != null && (!archiveDB.equals("") || !archiveDomain.equals("")))
				 {
					 if(exchVersion >= 2010)
					 {
						 boolean isRemote = false;
						 if(!archiveDomain.equals(""))
						 {
							 isRemote = true;
						 }
						 String msg = "";
						 // A non-empty result is an error key. Single mode places it in
						 // rusMessage, which is later added to the audit status; bulk mode appends
						 // it to CREATION_MESSAGE.
						 msg = ADHandler.enableArchiveMailbox(domainName,loginId.longValue(),distinguishedName,archiveDB,archiveDomain,exchangeServerDetails,isRemote);
							if(msg.trim().length() > 0)
							{
								if(!isBulkMgmt)
					    		{
						    		rusMessage = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"),rb.getString(msg))+rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
						    	}
								 else{
					    				nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"),rb.getString(msg)));
						    		}
							}
					 }
					 else
		    		{
						 
		    			// Below version 2010 nothing is enabled; rusMessage instead reports the
		    			// archive error using the mailbox store.
		    			rusMessage = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"),rb.getString(""))+MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_archive_mail"),rb.getString(mailBoxStore))+rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
		    		
		    		}
					 
				 }
				 
				 if(props.get("msExchMailboxTemplateLink") != null)
				 {
					 // Uses the same server-name derivation as the UM step and reports errors the
					 // same way, by mode.
					 String retentionPolicy = props.getProperty("msExchMailboxTemplateLink");
					 if(mailBoxServer != null)
					 {
						 int index = mailBoxServer.lastIndexOf("cn=");
						 if(index != -1 && mailBoxServer.trim().length() > (index+3))
						 {
							 String exchangeServerName = mailBoxServer.substring((index+3)); 
							 String retentionPolicyResult =  ADHandler.applyRetentionPolicy(domainName,loginId,exchangeServerName, distinguishedName,retentionPolicy,exchangeServerDetails);
							 if(retentionPolicyResult.trim().length() > 0)
								 {
									 if(!isBulkMgmt)
						    			{
								 			
								 			setSingleUserErrorMessage(retentionPolicyResult);
								    			
						    		}
									 else
									 {
										 nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+rb.getString(retentionPolicyResult)); 
									 }
								 }
						 }
					 }
					 
				}
			 }
			 
			 // The script runs after any status except SEVERE is known: on SUCCESS, or on WARNING
			 // when IGNORE_WARNING is true. That key must hold a Boolean, because the cast unboxes
			 // it.
			 Properties customScriptProps=(Properties)props.get("customScriptDetails");
				
				if(customScriptProps != null)
				{
					boolean ignoreWarning = (boolean)customScriptProps.get("IGNORE_WARNING");
					if(CREATION_STATUS.equalsIgnoreCase("SUCCESS") || (ignoreWarning && CREATION_STATUS.equalsIgnoreCase("WARNING")))
					{
						// The user name is written into the script details as OBJECT_NAME before
						// execution.
						customScriptProps.put("OBJECT_NAME",userName);
						customScriptResult = customScriptExecution(customScriptProps);
						mgmtLog.log(Level.INFO," FcLinkedMailboxCreationListener CustomScript Result:"+customScriptResult);
					}
				}
				
			// Fields the operator was not allowed to set are reported as an extra message after
			// all other steps.
			if(!getUnAuthFieldsErrorMsg().equals(""))
			{
				 if(!isBulkMgmt)
				  {
				    	setSingleUserErrorMessage(getUnAuthFieldsErrorMsg());
				  }
				 else
				 {
					 nativeStatusProps.setProperty("CREATION_MESSAGE",nativeStatusProps.getProperty("CREATION_MESSAGE")+" "+getUnAuthFieldsErrorMsg()); 
				}
			}
			if(!CREATION_STATUS.equalsIgnoreCase("SEVERE")&& removedProxyAddresses.size()>0)
			{
				setDuplicateProxyAddressError();
			}
			mgmtLog.log(Level.INFO," FcLinkedMailboxCreationListener Listener finished ");
			
		}
		catch (Exception e) {
			// Any failure marks the run SEVERE. In single mode setSingleUserErrorMessage then
			// appends the message and sets the alert image over the error icon set here.
			mgmtLog.log(Level.SEVERE,"Native Exception : "+e.getMessage());
			e.printStackTrace();
			nativeStatusProps.setProperty("CREATION_STATUS","SEVERE");
			nativeStatusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
			nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
			if(isBulkMgmt)
			{
				nativeStatusProps.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.internal_error")+". "+getUnAuthFieldsErrorMsg());
			}
			else
			{
				setSingleUserErrorMessage(
						rb.getString("admp.mgmt.user_mgmt.cre_single_user.internal_error")+". "+getUnAuthFieldsErrorMsg());
	    	}
		}
	}	
	
	
	
	public void addAttributeToNativeProps(FcFormDataContainer fromClientData,FcNativeProperties fcNativeProperties,Properties ldapVsValueProps) throws Exception
	{
		/**
		 * Adds the form's attribute values to the
		 * native properties used to build the native request.
		 */
		
		boolean isLMB = false;
		// Passes false for the isLMB flag and user as the object type to the inherited property
		// builder.
		getProperties(isLMB,fromClientData,fcNativeProperties,ldapVsValueProps,"user");
	}
	/**
	 * Escapes backslash, asterisk, both parentheses and NUL as backslash plus two hex digits, so a
	 * value like a(b becomes a\28b; other characters pass through, and null returns null.
	 */
	private static String escapeLdapFilterValue(String value)
	{
		if(value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for(char c : value.toCharArray())
		{
			switch(c)
			{
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Splits the custom fields out of the form into their own container, resolves their attributes
	 * and values, and returns them as a list. It also fills the native properties from the full
	 * form using the same LDAP value map. An exception is only printed, so the list may come back
	 * empty and the native properties may be left unfilled.
	 */
	private  ArrayList<Hashtable> updateCustomAttributeProperties(FcFormDataContainer fromClientData)
	{
		ArrayList<Hashtable> customListTemp = new ArrayList<>();
		try
		{	
			FcFormDataContainer customFieldsContainer = new FcFormDataContainer();
			Properties prop = new Properties();
			// domainName must already be set by doAction, because the LDAP value lookup receives
			// it here.
			prop.put("domainName",domainName);
			Properties ldapVsValueProps =FcLinkedMailboxMgmtHandler.getInstance().getLdapVsValues(fromClientData,prop);
			customFieldsContainer.splitCustomFields(fromClientData);
			FcLinkedMailboxMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
			FcLinkedMailboxMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
			customListTemp = getCustomAttribsProperties(customFieldsContainer,false,ldapVsValueProps,"user");
			addAttributeToNativeProps(fromClientData, fcNativeProperties, ldapVsValueProps);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return customListTemp;
	}
	/**
	 * Publishes status, name, rusMessage and script result to the request, then writes the audit
	 * record and, for a single non-SEVERE run, fires notifications. Any exception is printed and
	 * the rest is skipped.
	 */
	@Override
	public void setStatusMsgForResponse(HttpServletRequest request) {
		
		request.setAttribute("statusProps",nativeStatusProps);
	    request.setAttribute("userName",userName);
	    request.setAttribute("rusMessage", rusMessage);
	    request.setAttribute("customScriptResult",customScriptResult);
	    try
	    {
		String status=nativeStatusProps.getProperty("CREATION_STATUS");
		if(!status.equalsIgnoreCase("SEVERE"))
		{
			// Domain data for CONTACT is refreshed only when the creation was not SEVERE.
			DomainHandler.updateDomainDatas(domainName,loginId,new String[] {"CONTACT"});	
		}
		Long audit_id;
		Long object_id;
		DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
		String hostId = request.getRemoteHost();
		// Every audit write goes into this one data object, which is persisted once near the end.
		// The audit row carries the remote host and the fixed operation code 10013.
		audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId, Integer.valueOf(10013), auditDataObj,rb);
		object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, userName, domainName, auditDataObj);
		Hashtable audit_info = new Hashtable();
		audit_info.put("object_id", object_id);
		ArrayList<Hashtable> propList = fcNativeProperties.getPropList();
		Properties props = fcNativeProperties.getProps();
		// Groups appear in the audit list as a memberOf entry with a value count of 2, unlike the
		// single-value entries added below.
		if(groupList!=null && !groupList.isEmpty())
		{
			Properties grpList = new Properties();
			grpList.put("ATTRIB_LDAP_NAME","memberOf");
			grpList.put("ATTRIB_VALUE_COUNT",2L);
			grpList.put("ATTRIB_VALUE",groupList);
			propList.add(grpList);
		}
		// Full-permission SIDs are resolved to DNs through the user and group tables, and
		// unresolved SIDs stay as raw strings; for SIDs [S1, S2] with only S1 found, the list
		// becomes [dn of S1, S2].
		if(props.get("fullPermission") !=null)
		{
			ArrayList sIDList = (ArrayList)props.get("fullPermission");
			ArrayList dNList = new ArrayList();
			ArrayList remainingSIDs = (ArrayList)sIDList.clone();
			String[] tableArray = {"ADSMUserGeneralDetails","ADSMGroupGeneralDetails"};
			String[] requiredColumns = {"DISTINGUISHED_NAME","SID_STRING"};
	        String criteriaColumn = "SID_STRING";
	        
	        ArrayList dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray,requiredColumns,criteriaColumn,sIDList);
			for(int i=0;i<dbValuesList.size();i++)
			{
				Properties dbValueProp = (Properties)dbValuesList.get(i);
				dNList.add(dbValueProp.getProperty("DISTINGUISHED_NAME")); 
				// ArrayList.remove(Object) drops only the first matching occurrence, so a SID
				// listed twice leaves one copy among the unresolved values.
				remainingSIDs.remove(dbValueProp.getProperty("SID_STRING"));
			}
			if(!remainingSIDs.isEmpty())
			{
				dNList.addAll(remainingSIDs);
			}
			Properties fullPermission = new Properties();
			fullPermission.put("ATTRIB_LDAP_NAME","FullAccessRights");
			fullPermission.put("ATTRIB_VALUE_COUNT",1L);
			fullPermission.put("ATTRIB_VALUE",dNList);
			propList.add(fullPermission);
		}
		if(permissionProps.get("mailBox")!= null && ((Properties)permissionProps.get("mailBox")).get("folderPermissions") !=null)
		{
			ArrayList<Properties> propsList = (ArrayList) ((Properties)permissionProps.get("mailBox")).get("folderPermissions");
			ArrayList objectNames = new ArrayList();
			for (Properties prop : propsList) 
			{
				// Each folder permission is audited as OBJECT_NAME:rights, with the rights text
				// built from the access mask.
				objectNames.add( prop.get("OBJECT_NAME").toString()+":"+getStringFromMaskIDs(prop.get("ACCESS_MASK").toString()));
			}
			Properties permission = new Properties();
			permission.put("ATTRIB_LDAP_NAME","Permissions");
			permission.put("ATTRIB_VALUE_COUNT",1L);
			permission.put("ATTRIB_VALUE",objectNames);
			propList.add(permission);
		}
		if(props.get("msExchMailboxTemplateLink")!=null)
		{
				Properties retentionPolicy = new Properties();
				retentionPolicy.put("ATTRIB_LDAP_NAME","msExchMailboxTemplateLink");
				retentionPolicy.put("ATTRIB_VALUE_COUNT",1L);
				retentionPolicy.put("ATTRIB_VALUE",(String)props.get("msExchMailboxTemplateLink"));
				propList.add(retentionPolicy);
		}
		if(props.get("sendAs")!=null)
		{
			// Send-as SIDs go through the same resolution as full permission, and the entry
			// carries a localized display name.
			ArrayList sIDList = (ArrayList)props.get("sendAs");
			ArrayList dNList = new ArrayList();
			ArrayList remainingSIDs = (ArrayList)sIDList.clone();
			String[] tableArray = {"ADSMUserGeneralDetails","ADSMGroupGeneralDetails"};
			String[] requiredColumns = {"DISTINGUISHED_NAME","SID_STRING"};
	        String criteriaColumn = "SID_STRING";
	        
	        ArrayList dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray,requiredColumns,criteriaColumn,sIDList);
			for(int i=0;i<dbValuesList.size();i++)
			{
				Properties dbValueProp = (Properties)dbValuesList.get(i);
				dNList.add(dbValueProp.getProperty("DISTINGUISHED_NAME")); 
				remainingSIDs.remove(dbValueProp.getProperty("SID_STRING"));
			}
			if(!remainingSIDs.isEmpty())
			{
				dNList.addAll(remainingSIDs);
			}
			Properties sendAsProps = new Properties();
			sendAsProps.put("ATTRIB_LDAP_NAME","sendAs");
			sendAsProps.put("ATTRIB_DISP_NAME",rb.getString("admp.common.attrib_disp_name.send_as"));
			sendAsProps.put("ATTRIB_VALUE",dNList);
			propList.add(sendAsProps);
		}
		
		if(ouName!=null)
		{
			Properties ouProp = new Properties();
			ouProp.put("ATTRIB_LDAP_NAME","ouName");
			ouProp.put("ATTRIB_VALUE_COUNT",1L);
			ouProp.put("ATTRIB_VALUE",ouName);
			propList.add(ouProp);
		}
		// The one-element OU list is what the notification and custom-action triggers receive.
		ArrayList<String> objectOUList = new ArrayList<String>();
		objectOUList.add(ouName);
		if(props.get("customScriptDetails")!= null)
		{
			System.out.println("Inside If "+props.get("customScriptDetails"));
			Properties customScriptDetails = (Properties)props.get("customScriptDetails");
			Properties customScript = new Properties();
			customScript.put("ATTRIB_LDAP_NAME","CustomScript");
			customScript.put("ATTRIB_VALUE_COUNT",1L);
			customScript.put("ATTRIB_VALUE",customScriptDetails.getProperty("SCRIPT_COMMAND"));
			propList.add(customScript);
		}
		// Each custom attribute is audited as a single-value entry with its LDAP name and value.
		for(int ijk =0;ijk < customList.size();ijk++)
		{
			Hashtable customHash = customList.get(ijk);
			Properties customProp = new Properties();
			customProp.put("ATTRIB_LDAP_NAME",customHash.get("ATTRIB_LDAP_NAME"));
			customProp.put("ATTRIB_VALUE_COUNT",1L);
			customProp.put("ATTRIB_VALUE",customHash.get("ATTRIB_VALUE"));
			propList.add(customProp);
			
		}
		if(props.get("linkedMasterAccount")!=null)
		{
				Properties auditProp = new Properties();
				auditProp.put("ATTRIB_LDAP_NAME","linkedMasterAccount");
				auditProp.put("ATTRIB_VALUE",props.get("linkedMasterAccount"));
				propList.add(auditProp);
		}
		
		/**
		 * Template name for the audit entry
		 */
		Long tid = new Long(request.getParameter("templateId"));
		// The template id comes from the templateId request parameter. A missing or non-numeric
		// value throws before the audit write, and the exception is caught at the end of this
		// method.
		Properties propToAudit = new Properties();
		propToAudit.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
		propToAudit.put("ATTRIB_VALUE",FcLayoutViewHandler.getLayoutName(tid,rb));
		propList.add(propToAudit);
		
		// The audit status starts with STATUS_MESSAGE. When messages exist, a "but the following
		// errors occurred" text is appended, then for each message its localized text, native text
		// and any non-zero error code; for code 5 this ends with " - <label> - 5".
		String creationStatus=nativeStatusProps.getProperty("STATUS_MESSAGE");
		ArrayList creationMsg=(ArrayList)nativeStatusProps.get("CREATION_MESSAGE");
		if(creationMsg!=null && (!creationMsg.isEmpty()))
		{
			if(creationStatus != null && creationStatus.trim().length() > 0)
			{
				creationStatus += rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_but_follng_error_occured");
			}
			for(int i=0;i<creationMsg.size();i++)
			{
				Hashtable creationMessage=(Hashtable)creationMsg.get(i);
				String errorCode=(String)creationMessage.get("ERROR_CODE");
				creationStatus=creationStatus+rb.getString((String)creationMessage.get("ERROR_MESSAGE"));
				if(creationMessage.get("NATIVE_ERROR_MESSAGE")!=null)
				{
					creationStatus=creationStatus+creationMessage.get("NATIVE_ERROR_MESSAGE");
				}	
				if(errorCode!=null && !errorCode.equalsIgnoreCase("0"))
				{
					creationStatus=creationStatus+" - "+rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code")+" - "+creationMessage.get("ERROR_CODE");	
				}
			}
		}
		// rusMessage, such as an archive failure in single mode, is appended last.
		if(!rusMessage.equals(""))
		{
			creationStatus += rusMessage ;
		}
		TechAuditAPI.getInstance().auditLinkedMailboxModification(loginId, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.cre_single_linked_mailbox"), userName, domainName,propList,fcNativeProperties.getModifyList(),creationStatus,object_id, auditDataObj, rb);
		String statusMessage="";
		// With no CREATION_MESSAGE, the object status is the plain created text; otherwise it is
		// the composed string above.
		if(nativeStatusProps.get("CREATION_MESSAGE")==null)
		{
			statusMessage=rb.getString("admp.mgmt.user_mgmt.cre_single.statmsg.success_created_lm");
		}
		else
		{
			statusMessage= creationStatus;
		} 
		audit_info.put("error_msg", statusMessage);
		HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj,rb);
		CommonUtil.getPersistence().update(auditDataObj);
		// Notifications and custom actions run only for single, non-SEVERE runs. The manager DN
		// comes from the manager field in userData, or from the client data when userData lacks
		// it, and is empty when neither has one.
		if(!isBulkMgmt && nativeStatusProps.getProperty("CREATION_STATUS")!=null && !nativeStatusProps.getProperty("CREATION_STATUS").equals("SEVERE"))
		{
			
			// Passed as the object type argument to both trigger calls.
			Integer userObjectId = 20;
			FcLayoutField field;
			String manager = "";
			if (userData.get(FcExecuteActionConstants.LINKED_MAILBOX_CREATION_MANAGER_FIELD_ID) != null)
			{
				field = userData
						.get(FcExecuteActionConstants.LINKED_MAILBOX_CREATION_MANAGER_FIELD_ID);
			}
			else
			{
				field = fromClientData
					.get(FcExecuteActionConstants.LINKED_MAILBOX_CREATION_MANAGER_FIELD_ID);
			}
			if (field != null) {
				FcManager fcManager = (FcManager) field.getIComponent();
				manager = fcManager.getDn() != null ? fcManager.getDn() : "";
			}
			   // viewId is set before the triggers, which run with the single linked creation
			   // report id.
			   viewId = FcExecuteActionConstants.LMB_LAYOUT_VIEW_ID;
			   triggerNotifiation(audit_id,object_id,userName,manager,null,userObjectId,ReportsUtil.SINGLE_LINKED_CREATION_REPORT_ID,domainName,rb,objectOUList);
				triggerCustomAction(object_id,userName,manager,null,userObjectId,ReportsUtil.SINGLE_LINKED_CREATION_REPORT_ID,domainName,rb,objectOUList);  
			   
		    
		}
	    
	    }catch(Exception ex)
	    {
	    ex.printStackTrace();
	    }
		
	}
	/**
	 * Field values are not used by this listener.
	 */
	@Override
	public void setFieldValueList(Properties fieldValue) {
		
	}
	/**
	 * Always false, regardless of the inherited isBulkMgmt field read elsewhere in this class.
	 */
	@Override
	public boolean  getIsBulkMgmt()
	{
		return false;
	}
	/**
	 * Returns null; the status reaches the caller through the statusProps request attribute.
	 */
	@Override
    public Properties getNativeStatusProps(){
    	return null;
    }
	/**
	 * Sets success to true when the status is anything but SEVERE and to false when there is no
	 * status; a SEVERE status leaves the flag unchanged.
	 */
	@Override
	public void setIsCreationSuccess() {
		
		if(nativeStatusProps!=null)
		{
			String creationStatus=nativeStatusProps.getProperty("CREATION_STATUS");
			if(!creationStatus.equalsIgnoreCase("SEVERE"))
			{
				super.setIsCreationSuccess(true);
			}
		}
		else
		{
			super.setIsCreationSuccess(false);
		}
		
		
	}
	/**
	 * Checks the result for error keys in order: domain, DN, search filter, then each group.
	 * Domain and DN errors return at once with their own severity. A search filter error returns
	 * only when SEVERE and otherwise counts as a warning, as group errors do. For one group error
	 * and nothing else, the result is WARNING with that message and the alert icon.
	 */
	public Properties getSingleSMErrorMessage(NativeError statusObject)
	{
		String statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single.statmsg.success_created_lm");
		Properties statusProps = new Properties();
		ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
		ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
		String errorSeverity = null;
		if(statusObject.getErrorMessage(domainName, rb)!=null)
		{
			errorList = statusObject.getErrorList(domainName);
			errorSeverity = statusObject.getSeverityLevel(domainName);
			// A null severity leaves CREATION_STATUS unset in the returned properties.
			if(errorSeverity!=null){
				statusProps.setProperty("CREATION_STATUS",errorSeverity);				
			}
			statusProps.put("CREATION_MESSAGE",errorList);
			statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
			return statusProps;
		}
		if(statusObject.getErrorMessage(distinguishedName, rb)!=null)
		{
			errorList = statusObject.getErrorList(distinguishedName);
			errorSeverity = statusObject.getSeverityLevel(distinguishedName);
			if(errorSeverity!=null){
				statusProps.setProperty("CREATION_STATUS",errorSeverity);				
			}
			statusProps.put("CREATION_MESSAGE",errorList);
			statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
			return statusProps;
		}
		if(statusObject.getErrorMessage(searchString, rb)!=null)
		{
			
			errorList = statusObject.getErrorList(searchString);
			errorSeverity = statusObject.getSeverityLevel(searchString);
			if(errorSeverity!=null && errorSeverity.equals("SEVERE"))
			{
				statusProps.setProperty("CREATION_STATUS",errorSeverity);
				statusProps.put("CREATION_MESSAGE",errorList);
				statusProps.setProperty("CREATION_IMAGE","/images/error_icon.gif");
				statusProps.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
				return statusProps;
			}
			else if(!errorList.isEmpty())
			{
				for (Hashtable hashtable : errorList) 
				{
					messageList.add(hashtable);	
				}
			}
		}
		for (Object object : groupList) 
		{
			if(statusObject.getErrorMessage(object, rb)!=null)
			{
				
				errorList = statusObject.getErrorList(object);
				
				
				if(!errorList.isEmpty())
				{
					for (Hashtable hashtable : errorList) 
					{
						messageList.add(hashtable);	
					}
				}
			}
			
		}
		
		// Any warning message turns an otherwise successful creation into WARNING, which still
		// lets the follow-up steps run.
		if(messageList.size()>0) //Warning status
		{
			statusProps.setProperty("CREATION_STATUS","WARNING");
			statusProps.setProperty("STATUS_MESSAGE",statusMessage);
			statusProps.put("CREATION_MESSAGE",messageList);
			statusProps.setProperty("CREATION_IMAGE","/images/alert.gif");
			statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
		}
		else	//success status
		{
			statusProps.setProperty("CREATION_STATUS","SUCCESS");
			statusProps.setProperty("STATUS_MESSAGE",statusMessage);
			statusProps.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");
		}		
		return statusProps;
	}

	
	
	/**
	 * Appends one message to the existing CREATION_MESSAGE list, or to a new list, and switches
	 * the image to the alert icon without changing CREATION_STATUS.
	 */
	@Override
	public void setSingleUserErrorMessage(String errorMessage) {
		ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
		
		messageList = (ArrayList<Hashtable>)nativeStatusProps.get("CREATION_MESSAGE");
		if(messageList == null)
		{
			messageList = new ArrayList<Hashtable>();
		}
		Hashtable errorHash = new Hashtable();
		errorHash.put("ERROR_MESSAGE",errorMessage);
		messageList.add(errorHash);
		nativeStatusProps.put("CREATION_MESSAGE", messageList);
		nativeStatusProps.setProperty("CREATION_IMAGE","/images/alert.gif");
		
	}
	
	
}
