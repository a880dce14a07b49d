package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import com.adventnet.sym.adsm.common.server.layout.FcSharedMailboxMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.metrack.METrackerUtil;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class FcSharedMailboxCreationListener extends FcADMgmtListener
{
    String userName = null;

    String ouName = null;

    ArrayList groupList = null;

    Hashtable auditLogProps = new Hashtable();

    String upn = "";

    String distinguishedName = "";

    String searchString = "";

    String archiveDB = null;

    String archiveDomain = null;

    ArrayList<Hashtable> customList;

    String customScriptResult = "";

    boolean isAutomapping = false;
    
    boolean isAutoUpdateEmailBasedOnPolicy = false;

    DataObject auditDataObject = null;

    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm)
    {
        this.doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId);
    }

    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId)
    {
        this.creationId = creationId;
        this.domainName = domainName;
        this.executeLayout = executeLayout;
        this.fromClientData = fromClientData;
        this.userData = userData;
        this.customScriptResult = "";
        this.fcIamApps = fcIamApps;
        this.loginId = loginId;
        createSharedMailbox();
    }

    public void createSharedMailbox()
    {
        try
        {
            Properties props = null;
            mgmtLog.log(Level.INFO, " Fc Shared Mailbox creation Started ");
            setSourceAction("admp.deleg.hdt_deleg.cre_role.action_name.mailbox_mgmt");
            String enableRemoteMailbox = null;
            String remoteRoutingAddress = "";
            boolean enableArchiveMailbox = false;
            ArrayList newProxyAddressList = new ArrayList();
            FcSharedMailboxMgmtHandler.getInstance().updateFieldsTableName(fromClientData);
            FcSharedMailboxMgmtHandler.getInstance().initDataObjForFieldsToAttributes();
            FcSharedMailboxMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
            FcSharedMailboxMgmtHandler.getInstance().updateFieldsActionId(fromClientData);
            FcSharedMailboxMgmtHandler.getInstance().updateDefaultComponentId(fromClientData);
            FcSharedMailboxMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
            FcNativeProperties fcNativeProperties = this.fcNativeProperties;
            customList = updateCustomAttributeProperties(fromClientData);
            props = fcNativeProperties.getProps();
            userName = props.getProperty("userName");
            if(userName == null) {
            	userName = props.getProperty("displayName");
            }
            if(stopExecution) {
            	if (!isBulkMgmt)
                {
                    ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
                    messageList = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");

                    if (messageList == null)
                    {
                        messageList = new ArrayList<Hashtable>();
                    }
                    Hashtable errorHash = new Hashtable();
                    errorHash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.duplication_occurred_mailbox"), duplicatedAttribute));
                    errorHash.put("ERROR_CODE", "0");

                    messageList.add(errorHash);
                    nativeStatusProps.put("CREATION_MESSAGE", messageList);
                }
                else
                {
                    nativeStatusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.duplication_occurred_mailbox"), duplicatedAttribute));
                }
                nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                return;
            }
            ouName = props.getProperty("OUName");
            if(ouName!=null) {
            	if(isBulkMgmt && commonContainerName != null && !commonContainerName.equals("")) {
            		ouName = commonContainerName;
            	}
            	String processedOUName = MgmtUtil.checkAndCreateParent(this.domainName, this.ouName, this.loginId);
		if(processedOUName != null) {
			ouName = processedOUName;
		}
            } 
            
            if(isADSelected && HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName, FcExecuteActionConstants.SharedMailboxselectContainerActionId, this.authObject) == false)
            {
                nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                if (!isBulkMgmt)
                {
                    ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
                    messageList = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
                    if (messageList == null)
                    {
                        messageList = new ArrayList<Hashtable>();
                    }
                    Hashtable errorHash = new Hashtable();
                    errorHash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), ouName));
                    messageList.add(errorHash);
                    nativeStatusProps.put("CREATION_MESSAGE", messageList);
                }
                else
                {
                    nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), ouName));
                    nativeStatusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), ouName));
                }
                return;
            }

            groupList = fcNativeProperties.getGroupList();
            String escapedUserName = CommonUtil.escapeString(userName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);

            String mailBoxStore = "";
            String mailBoxServer = null;
            String mailAlias = null;
            Integer exchVersion = 0;
            Properties exchangeServerDetails = new Properties();
            ArrayList<Hashtable> nonExchPropList = new ArrayList<Hashtable>();
            ArrayList mailBoxRights = new ArrayList();
            if(props.get("mailAlias") != null)
            {
                mailAlias = props.getProperty("mailAlias");
            }
            if(props.get("upn") != null)
            {
                upn = props.getProperty("upn");
            }
            if(props.get("homeMDB") != null)
            {
                mailBoxStore = props.getProperty("homeMDB");
            }
            if(props.get("msExchHomeServerName") != null)
            {
                mailBoxServer = props.getProperty("msExchHomeServerName");
                if (mailBoxStore.isEmpty())
                {
                    mailBoxStore = "0";
                }
            }
            if(props.get("fullPermission") != null)
            {
                mailBoxRights = setFullPermissionToNative((ArrayList) props.get("fullPermission"), true);
            }

            if(this.permissionProps.get("mailBox") != null && ((Properties) this.permissionProps.get("mailBox")).get("folderPermissions") != null)
            {
                ArrayList<Properties> permissionPropsList = (ArrayList<Properties>) ((Properties) this.permissionProps.get("mailBox")).get("folderPermissions");
                for (Properties permissionProp : permissionPropsList)
                {
                    Properties prop = new Properties();
                    String dn = permissionProp.get("DN").toString();
                    String sid = null;
                    if(dn.equalsIgnoreCase("%userName%"))
                    {
                        sid = "S-1-5-10";
                    }
                    else
                    {
                        sid = SidTableUtil.getSIDFromDN(dn, domainName);
                    }
                    prop.put("DN", sid);
                    prop.put("ACCESS_MASK", Long.parseLong(permissionProp.get("ACCESS_MASK").toString()));
                    prop.put("INHERIT_TYPE_FLAG", 0L);
                    prop.put("ACE_TYPE", Long.parseLong(permissionProp.get("ACE_TYPE").toString()));
                    mailBoxRights.add(prop);
                }
            }

            if(props.get("msExchArchiveDatabaseLink") != null)
            {
                this.archiveDB = props.getProperty("msExchArchiveDatabaseLink");
            }
            if(props.get("msExchArchiveAddress") != null)
            {
                this.archiveDomain = props.getProperty("msExchArchiveAddress");
            }
            if(props.get("autoMapping") != null)
            {
                this.isAutomapping = Boolean.parseBoolean(props.getProperty("autoMapping"));
            }
            
            if(props.get("waadRemoteMailbox") != null)
            {
                enableRemoteMailbox = props.getProperty("waadRemoteMailbox");
            }
            if(props.get("waadRemoteMailboxArchieve") != null)
            {
                enableArchiveMailbox = true;
            }
            if(props.get("waadproxyAddresses") != null)
            {
                newProxyAddressList = (ArrayList) props.get("waadproxyAddresses");
            }
            if(props.get("waadRemoteRoutingAddress") != null)
            {
                remoteRoutingAddress = (String) props.get("waadRemoteRoutingAddress");
            }
            
            //Getting the exchange server properties
            if(mailBoxServer != null)
            {
                exchVersion = ExchangeUtil.getExchangeServerType(mailBoxServer);
                exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(this.domainName, mailBoxServer);
            }
            else if(enableRemoteMailbox != null && enableRemoteMailbox.equalsIgnoreCase("true"))
            {
                exchVersion = ExchangeUtil.getAdminGroupType(null, this.domainName);
                exchangeServerDetails = ExchangeUtil.getExchangeServerDetailsForAdminGroup(this.domainName, null, this.loginId);
                //removing exchange related properties
                ArrayList nativeProps = fcNativeProperties.getPropList();
                for (int i = 0; i < nativeProps.size(); i++)
                {
                    Hashtable nativeProp = (Hashtable) nativeProps.get(i);
                    Integer attribId = (Integer) nativeProp.get("ATTRIB_ID");
                    String attribLdap = (String) nativeProp.get("ATTRIB_LDAP_NAME");
                    
                    if(attribId != null && (attribId >= 91027 && attribId <= 91063 || attribId == 91499))
                    {
                        nativeProps.remove(i--);
                    }
                    else if (attribLdap != null && attribLdap.equalsIgnoreCase("proxyAddresses"))
                    {
                        nativeProps.remove(i--);
                    }
                }
                
                if(props.get("isAutoUpdateEmailBasedOnPolicy") != null)
                {
                    isAutoUpdateEmailBasedOnPolicy = Boolean.valueOf((String) props.get("isAutoUpdateEmailBasedOnPolicy"));
                }
            }
            distinguishedName = "CN=" + escapedUserName + "," + ouName;
            mgmtLog.log(Level.INFO, " Shared Mailbox Creation : domainName " + domainName);
            mgmtLog.log(Level.INFO, " LoginId  " + loginId);
            mgmtLog.log(Level.INFO, " OU Name :" + ouName);
            mgmtLog.log(Level.INFO, " User Name :" + userName);
            mgmtLog.log(Level.INFO, " getPropsList " + fcNativeProperties.getPropList());
            mgmtLog.log(Level.INFO, " nonExchPropList " + nonExchPropList);
            mgmtLog.log(Level.INFO, " modifyList " + fcNativeProperties.getModifyList());
            mgmtLog.log(Level.INFO, " GroupsList " + groupList);
            mgmtLog.log(Level.INFO, " customList " + customList);
            mgmtLog.log(Level.INFO, " UM Policy Details" + (Properties) props.get("msExchUMMailBoxPolicy"));
            mgmtLog.log(Level.INFO, " Retention Policy Details" + props.get("msExchMailboxTemplateLink"));
            mgmtLog.log(Level.INFO, " msExchArchiveDatabaseLink " + this.archiveDB);
            mgmtLog.log(Level.INFO, " msExchArchiveAddress " + this.archiveDomain);
            mgmtLog.log(Level.INFO, " mailBoxRights " + mailBoxRights);
            mgmtLog.log(Level.INFO, " Auto-Mapping FullAccess" + this.isAutomapping);

            auditLogProps.put("domainName", this.domainName);
            auditLogProps.put("userName", this.userName);
            auditLogProps.put("propList", fcNativeProperties.getPropList());
            auditLogProps.put("modifyList", fcNativeProperties.getModifyList());
            auditLogProps.put("nonExchPropList", nonExchPropList);
            auditLogProps.put("groupList", groupList);
            auditLogProps.put("mailBoxRights", mailBoxRights);
            auditLogProps.put("customList", customList);
            auditLogProps.put("Auto-Mapping FullAccess", this.isAutomapping);
            if (props.get("msExchUMMailBoxPolicy") != null)
            {
                auditLogProps.put("UM Policy Details", (Properties) props.get("msExchUMMailBoxPolicy"));
            }
            if (props.get("msExchMailboxTemplateLink") != null)
            {
                auditLogProps.put("Retention Policy Details", props.get("msExchMailboxTemplateLink"));
            }
            if (props.get("customScriptDetails") != null)
            {
                auditLogProps.put("CustomScriptDetails", (Properties) props.get("customScriptDetails"));
            }
            
            String info = new String();
            if (this.isADSelected)
            {
                if(enableRemoteMailbox != null && enableRemoteMailbox.equalsIgnoreCase("true"))
                {
                    String remoteMbxResult = "";
                    if(exchangeServerDetails != null && exchangeServerDetails.size()>0)
                    {
                        remoteMbxResult = ADHandler.createRemoteSharedMailBox(domainName, loginId, userName, userName,
                                ouName, remoteRoutingAddress, enableArchiveMailbox, exchangeServerDetails);
                        if (remoteMbxResult.equalsIgnoreCase("true")) remoteMbxResult = "";
                        
                        if(newProxyAddressList.size() != 0 && remoteMbxResult.length() == 0)
                        {
                            PowerShellCommand powerShellCommand = new PowerShellCommand("Set-RemoteMailbox");

                            powerShellCommand.setIdentity(remoteRoutingAddress);
                            powerShellCommand.addParameter("EmailAddresses", newProxyAddressList);
                            if(!isAutoUpdateEmailBasedOnPolicy)
                            {
                                powerShellCommand.addParameter("EmailAddressPolicyEnabled", false);
                            }
                            remoteMbxResult = ADHandler.executePowershellCMD(domainName, loginId, distinguishedName, powerShellCommand, exchangeServerDetails);
                        }
                    }
                    else
                    {
                        remoteMbxResult = rb.getString("admp.mgmt.contact_mgmt.create_contact.input_text.no_exch_admin_grps_available");
                    }
                    if (remoteMbxResult.length() != 0)
                    {
                        info = remoteMbxResult;
                    }
                }
                else
                {
                    info = ADHandler.createSharedMailBox(domainName, loginId, userName, userName,
                        ouName, mailAlias, mailBoxStore, exchangeServerDetails, mailBoxRights, this.isAutomapping);
                }
            }

            if (!isADSelected)
            {
                nativeStatusProps.setProperty("CREATION_STATUS", "NO_AD");
                if (!isBulkMgmt)
                {
                    nativeStatusProps.put("CREATION_MESSAGE", new ArrayList<Hashtable>());
                }
                else
                {
                    nativeStatusProps.put("CREATION_MESSAGE", new String());
                }
                nativeStatusProps.setProperty("CREATION_IMAGE", "");
            }
            else if (info.length() != 0)
            {
                Hashtable hash = new Hashtable();
                if (info.contains("admp.mgmt.mailbox.permission.error"))
                {
                    info = info.replace("admp.mgmt.mailbox.permission.error", rb.getString("admp.mgmt.mailbox.permission.error"));
                    hash.put("ERROR_MESSAGE", info);
                }
                else
                {
                    hash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.shared_mailbox_error"), rb.getString(info)));
                }

                hash.put("NATIVE_ERROR_MESSAGE", "");
                if (isBulkMgmt)
                {
                    nativeStatusProps.put("CREATION_MESSAGE", hash.get("ERROR_MESSAGE"));
                }
                else
                {
                    nativeStatusProps.put("CREATION_MESSAGE", new ArrayList<Hashtable>());
                    ((ArrayList) nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                }
                nativeStatusProps.setProperty("STATUS_MESSAGE", "");
                nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            }
            else
            {
                ArrayList<Hashtable> propsList = fcNativeProperties.getPropList();
                removeProxyAddressesWithUserName(userName, propsList);
                MgmtUtil.updateMailServer(fcNativeProperties.getPropList(), exchangeServerDetails);

                nativeStatusProps.setProperty("CREATION_STATUS", "SUCCESS");
                nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.reports.common.status_msg.successfully_created"));
                nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
                searchString = "(&(objectClass=user)(objectCategory=user)(name=" + escapeLdapFilterValue(userName) + "))";
                NativeError exchPropError = ADHandler.searchAndModifyUser(domainName, loginId, ouName, searchString, null, null, fcNativeProperties.getPropList(), new ArrayList(), new ArrayList(), new ArrayList(), groupList, false);
                if (this.isBulkMgmt)
                {
                    nativeStatusProps = getBulkSMErrorMessage(exchPropError, escapedUserName);
                }
                else
                {
                    nativeStatusProps = getSingleSMErrorMessage(exchPropError);
                }
            }

            //Custom Attribute 
            String CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE") && !CREATION_STATUS.equalsIgnoreCase("NO_AD") && !(customList.isEmpty()))
            {
                NativeError customError = ADHandler.searchAndModifyUser(domainName, loginId, ouName, searchString, null, null, this.customList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), false);
                if (this.isBulkMgmt == false)
                {
                    AddUserErrorHandler.setSingleUserCustomAttributesError(rb, nativeStatusProps, customError, searchString); //handle custom attrib error
                }
                else
                {
                    AddUserErrorHandler.setBulkUserCustomAttributesError(rb, nativeStatusProps, customError, searchString); //handle custom attrib error
                }
            }

            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE") && !CREATION_STATUS.equalsIgnoreCase("NO_AD") && (enableRemoteMailbox == null || !enableRemoteMailbox.equalsIgnoreCase("true")))
            {
                //Setting the Email policy for Set-The E-mail addresses based on the recipient policies
                if (props.get("msExchPoliciesIncluded") != null && props.get("msExchPoliciesIncluded").equals("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}"))
                {
                    ADHandler.updateEmailPolicy(domainName, loginId, distinguishedName, exchangeServerDetails);
                }
                // sendAs permissions
                if (props.get("sendAs") != null)
                {
                    Hashtable sendAsResultHash = new Hashtable();
                    String sendAsErrorMsg = "";
                    ArrayList sendAsSidList = (ArrayList) props.get("sendAs");
                    sendAsResultHash = this.updateSendAsAttribute(sendAsSidList, distinguishedName, "add");
                    sendAsErrorMsg = getErrorStringForSendAs(sendAsResultHash, sendAsErrorMsg);
                    if (sendAsErrorMsg.trim().length() > 0)
                    {
                        setSingleUserErrorMessage(sendAsErrorMsg);
                    }
                }
                //hiding the mailbox from address lists
                if(props.get("msExchHideFromAddressLists") != null && props.getProperty("msExchHideFromAddressLists").equalsIgnoreCase("true"))
                {
                    String hideFromAddrListErr = ADHandler.setExchangeAttribute(domainName, loginId.longValue(), distinguishedName, "mailBox", "true", exchangeServerDetails, "msExchHideFromAddressLists");
                    if (hideFromAddrListErr.trim().length() > 0)
                    {
                        if (!this.isBulkMgmt)
                        {
                            setSingleUserErrorMessage(hideFromAddrListErr);
                        }
                        else
                        {
                            nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(hideFromAddrListErr));
                        }
                    }
                }
                //UM Mailbox policy
                if (props.get("msExchUMMailBoxPolicy") != null)
                {
                    Properties umPolicyDetails = (Properties) props.get("msExchUMMailBoxPolicy");
                    mgmtLog.log(Level.INFO, " umPolicyDetails " + umPolicyDetails);
                    if(mailBoxServer != null)
                    {
                        int index = mailBoxServer.lastIndexOf("cn=");

                        if (index != -1 && mailBoxServer.trim().length() > index + 3)
                        {
                            String exchangeServerName = (mailBoxServer.substring(index + 3));
                            String umPolicyResult = ADHandler.enableUMMailbox(domainName, loginId, exchangeServerName, distinguishedName, (String) umPolicyDetails.get("policyName"), (String) umPolicyDetails.get("extension"), (String) umPolicyDetails.get("pin"), (String) umPolicyDetails.get("resetPin"), (String) umPolicyDetails.get("SIPResourceIdentifier"), exchangeServerDetails);
                            if (umPolicyResult.trim().length() > 0)
                            {
                                if (this.isBulkMgmt == false)
                                {
                                    setSingleUserErrorMessage(umPolicyResult);
                                }
                                else
                                {
                                    nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(umPolicyResult));
                                }
                            }
                        }
                    }
                }
                //Archive Mailbox Creation and  Remote Archive Mailbox
                if (archiveDB != null && archiveDomain != null && (!archiveDB.equals("") || !archiveDomain.equals("")))
                {
                    if (exchVersion >= 2010)
                    {
                        boolean isRemote = false;
                        if (!archiveDomain.equals(""))
                        {
                            isRemote = true;
                        }

                        String msg = "";
                        msg = ADHandler.enableArchiveMailbox(domainName, loginId.longValue(), distinguishedName, this.archiveDB, this.archiveDomain, exchangeServerDetails, isRemote);
                        if (msg.trim().length() > 0)
                        {
                            if (!isBulkMgmt)
                            {
                                rusMessage = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"), rb.getString(msg)) + rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
                            }
                            else
                            {
                                nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"), rb.getString(msg)));
                            }
                        }
                    }
                    else
                    {
                        rusMessage = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"), rb.getString("")) + MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_archive_mail"), rb.getString(mailBoxStore)) + rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
                    }
                }
                //Applying MailBox retention policy
                if (props.get("msExchMailboxTemplateLink") != null)
                {
                    String retentionPolicy = props.getProperty("msExchMailboxTemplateLink");
                    if(mailBoxServer != null)
                    {
                        int index = mailBoxServer.lastIndexOf("cn=");
                        if (index != -1 && mailBoxServer.trim().length() > index + 3)
                        {
                            String exchangeServerName = (mailBoxServer.substring(index + 3));
                            String retentionPolicyResult = ADHandler.applyRetentionPolicy(domainName, loginId, exchangeServerName, distinguishedName, retentionPolicy, exchangeServerDetails);
                            if (retentionPolicyResult.trim().length() > 0)
                            {
                                if (this.isBulkMgmt == false)
                                {
                                    setSingleUserErrorMessage(retentionPolicyResult);
                                }
                                else
                                {
                                    nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(retentionPolicyResult));
                                }
                            }
                        }
                    }
                }
            }
            Properties customScriptProps = (Properties) props.get("customScriptDetails");
            if (customScriptProps != null)
            {
                boolean ignoreWarning = (Boolean) customScriptProps.get("IGNORE_WARNING");
                if (CREATION_STATUS.equalsIgnoreCase("SUCCESS") || (ignoreWarning && CREATION_STATUS.equalsIgnoreCase("WARNING")))
                {
                    customScriptProps.put("OBJECT_NAME", this.userName);
                    this.customScriptResult = customScriptExecution(customScriptProps);
                }
            }
            if (!getUnAuthFieldsErrorMsg().equals(""))
            {
                if (this.isBulkMgmt == false)
                {
                    setSingleUserErrorMessage(getUnAuthFieldsErrorMsg());
                }
                else
                {
                    nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + getUnAuthFieldsErrorMsg());
                }
            }

            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE") && removedProxyAddresses.size() > 0)	
            {	
                setDuplicateProxyAddressError();	
            }

            mgmtLog.log(Level.INFO, " FcSharedMailboxCreationListener Listener finished ");
        }
        catch (Exception e)
        {
            mgmtLog.log(Level.SEVERE, "Native Exception : " + e.getMessage());
            e.printStackTrace();
            nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
            nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");

            if (this.isBulkMgmt)
            {
                nativeStatusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.internal_error") +". "+getUnAuthFieldsErrorMsg());
            }
            else
            {
                setSingleUserErrorMessage(rb.getString("admp.mgmt.user_mgmt.cre_single_user.internal_error")+". "+getUnAuthFieldsErrorMsg());
            }
        }
    }

    private static String escapeLdapFilterValue(String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\u0000':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public void addAttributeToNativeProps(FcFormDataContainer fromClientData, FcNativeProperties fcNativeProperties, Properties ldapVsValueProps) throws Exception
    {
    	getProperties(false,fromClientData, fcNativeProperties, ldapVsValueProps, "user");
    }
    
    private ArrayList<Hashtable> updateCustomAttributeProperties(FcFormDataContainer fromClientData)
    {
    	ArrayList<Hashtable> customListTemp = new ArrayList<Hashtable>();
    	try
        {
             FcFormDataContainer customFieldsContainer = new FcFormDataContainer();
             Properties prop = new Properties();
             prop.put("domainName", domainName);
             Properties ldapVsValueProps = FcSharedMailboxMgmtHandler.getInstance().getLdapVsValues(fromClientData, prop);
             customFieldsContainer.splitCustomFields(fromClientData);
             FcSharedMailboxMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
             FcSharedMailboxMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
             customListTemp = this.getCustomAttribsProperties(customFieldsContainer, false, ldapVsValueProps, "user");
             addAttributeToNativeProps(fromClientData, fcNativeProperties, ldapVsValueProps);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    	return customListTemp;
    }
    
    public void setStatusMsgForResponse(HttpServletRequest request)
    {
        request.setAttribute("statusProps", nativeStatusProps);
        request.setAttribute("userName", this.userName);
        request.setAttribute("rusMessage", this.rusMessage);
        request.setAttribute("customScriptResult", customScriptResult);
        try
        {
            String status = nativeStatusProps.getProperty("CREATION_STATUS");
            ArrayList<String> objectOUList = new ArrayList<String>();
            if (!status.equalsIgnoreCase("SEVERE") && !status.equalsIgnoreCase("NO_AD"))
            {
                DomainHandler.updateDomainDatas(domainName, loginId, new String[]
                {
                    "User"
                });
            }
            String hostId = request.getRemoteHost();
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            Properties userProps = new Properties();
            userProps.put("distinguishedName", distinguishedName);
            String objectGuid = UserHandler.getUserGUID(userProps, domainName, true);
            Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(10000), auditDataObj, rb);
            Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, this.userName, objectGuid, domainName, auditDataObj, HDTAuditUtil.MAILBOX);
            
            Hashtable audit_info = new Hashtable();
            audit_info.put("object_id", object_id);
            ArrayList<Hashtable> propList = fcNativeProperties.getPropList();
            Properties props = fcNativeProperties.getProps();
            Boolean isRemoteSharedMailbox = false;
            
            if(props.get("waadRemoteMailbox") != null)
            {
                String enableRemoteMailbox = props.getProperty("waadRemoteMailbox");
                if(enableRemoteMailbox.equalsIgnoreCase("true"))
                {
                    isRemoteSharedMailbox = true;
                }
            }
            if(isADSelected)
            {
                if (groupList != null && !(groupList.isEmpty()))
                {
                    Properties grpList = new Properties();
                    grpList.put("ATTRIB_LDAP_NAME", "memberOf");
                    grpList.put("ATTRIB_VALUE_COUNT", 2L);
                    grpList.put("ATTRIB_VALUE", groupList);
                    propList.add(grpList);
                }

                if(!isRemoteSharedMailbox)
                {
                    if(props.get("fullPermission") != null)
                    {
                        ArrayList sIDList = (ArrayList)props.get("fullPermission");
                        ArrayList dNList = new ArrayList();
                        ArrayList remainingSIDs = (ArrayList)sIDList.clone();

                        String[] tableArray = new String[] {"ADSMUserGeneralDetails", "ADSMGroupGeneralDetails"};
                        String[] requiredColumns = new String[] {"DISTINGUISHED_NAME", "SID_STRING"};
                        String criteriaColumn = "SID_STRING";
                        ArrayList dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns, criteriaColumn, sIDList);
                        for(int i = 0; i < dbValuesList.size(); i++)
                        {
                            Properties dbValueProp = (Properties)dbValuesList.get(i);
                            dNList.add(dbValueProp.getProperty("DISTINGUISHED_NAME"));
                            remainingSIDs.remove(dbValueProp.getProperty("SID_STRING"));
                        }
                        if(!remainingSIDs.isEmpty())
                        {
                            dNList.addAll(remainingSIDs);
                        }
                        Properties fullPermission = new Properties();
                        fullPermission.put("ATTRIB_LDAP_NAME", "FullAccessRights");
                        fullPermission.put("ATTRIB_VALUE_COUNT", 1L);
                        fullPermission.put("ATTRIB_VALUE", dNList);
                        propList.add(fullPermission);

                        Properties autoMapping = new Properties();
                        autoMapping.put("ATTRIB_LDAP_NAME", "AutoMapping");
                        autoMapping.put("ATTRIB_VALUE_COUNT", 1L);
                        autoMapping.put("ATTRIB_VALUE", this.isAutomapping);
                        propList.add(autoMapping);
                    }

                    if(this.permissionProps.get("mailBox") != null && ((Properties) this.permissionProps.get("mailBox")).get("folderPermissions") != null)
                    {
                        ArrayList<Properties> propsList = (ArrayList<Properties>) ((Properties) this.permissionProps.get("mailBox")).get("folderPermissions");
                        ArrayList objectNames = new ArrayList();
                        for (Properties prop : propsList)
                        {
                            objectNames.add(prop.get("OBJECT_NAME").toString() + ":" + getStringFromMaskIDs(prop.get("ACCESS_MASK").toString()));
                        }
                        Properties permission = new Properties();
                        permission.put("ATTRIB_LDAP_NAME", "Permissions");
                        permission.put("ATTRIB_VALUE_COUNT", 1L);
                        permission.put("ATTRIB_VALUE", objectNames);
                        propList.add(permission);
                    }

                    if(props.get("msExchMailboxTemplateLink") != null)
                    {
                        Properties retentionPolicy = new Properties();
                        retentionPolicy.put("ATTRIB_LDAP_NAME", "msExchMailboxTemplateLink");
                        retentionPolicy.put("ATTRIB_VALUE_COUNT", 1L);
                        retentionPolicy.put("ATTRIB_VALUE", (String)props.get("msExchMailboxTemplateLink"));
                        propList.add(retentionPolicy);
                    }

                    if (props.get("sendAs") != null)
                    {

                        ArrayList sIDList = (ArrayList)props.get("sendAs");
                        ArrayList dNList = new ArrayList();
                        ArrayList remainingSIDs = (ArrayList)sIDList.clone();
                        String[] tableArray = new String[] {"ADSMUserGeneralDetails", "ADSMGroupGeneralDetails"};
                        String[] requiredColumns = new String[] {"DISTINGUISHED_NAME", "SID_STRING"};
                        String criteriaColumn = "SID_STRING";
                        ArrayList dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns, criteriaColumn, sIDList);
                        for(int i = 0; i < dbValuesList.size(); i++)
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
                        sendAsProps.put("ATTRIB_LDAP_NAME", "sendAs");
                        sendAsProps.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.send_as"));
                        sendAsProps.put("ATTRIB_VALUE", dNList);
                        propList.add(sendAsProps);
                    }
                }

                if(this.ouName != null)
                {
                    Properties ouProp = new Properties();
                    ouProp.put("ATTRIB_LDAP_NAME", "ouName");
                    ouProp.put("ATTRIB_VALUE_COUNT", 1L);
                    ouProp.put("ATTRIB_VALUE", ouName);
                    propList.add(ouProp);
                    objectOUList.add(ouName);
                }  

                Properties nameProp = new Properties();
                nameProp.put("ATTRIB_LDAP_NAME", "name");
                nameProp.put("ATTRIB_VALUE_COUNT", 1L);
                nameProp.put("ATTRIB_VALUE", userName);
                propList.add(nameProp);
                
                if (props.get("customScriptDetails") != null)
                {
                    Properties customScriptDetails = (Properties) props.get("customScriptDetails");
                    Properties customScript = new Properties();
                    customScript.put("ATTRIB_LDAP_NAME", "CustomScript");
                    customScript.put("ATTRIB_VALUE_COUNT", 1L);
                    customScript.put("ATTRIB_VALUE", customScriptDetails.getProperty("SCRIPT_COMMAND"));
                    propList.add(customScript);
                }
                
                if(props.getProperty("mailAttribtueValue") != null)
                {
                    Properties emailProp = new Properties();
                    emailProp.put("ATTRIB_LDAP_NAME", "mail");
                    emailProp.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.e_mail_address"));
                    emailProp.put("ATTRIB_VALUE", props.getProperty("mailAttribtueValue"));
                    propList.add(emailProp);
                }
                
                for (int ijk = 0; ijk < customList.size(); ijk++)
                {
                    Hashtable customHash = customList.get(ijk);
                    Properties customProp = new Properties();
                    customProp.put("ATTRIB_LDAP_NAME", customHash.get("ATTRIB_LDAP_NAME"));
                    customProp.put("ATTRIB_VALUE_COUNT", 1L);
                    customProp.put("ATTRIB_VALUE", customHash.get("ATTRIB_VALUE"));
                    propList.add(customProp);
                }
            }
            else
            {
                METrackerUtil.updateMETrackerCount(this.loginId, "create_single_o365_shared_mb", 1L);
                propList = new ArrayList();
                Properties auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.common.attrib_disp_name.display_name"));
                auditProp.put("ATTRIB_VALUE", userName);
                propList.add(auditProp);
                if(props.get("mailAlias") != null)
                {
                    auditProp = new Properties();
                    auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.common.attrib_disp_name.mail_alias"));
                    auditProp.put("ATTRIB_VALUE", props.get("mailAlias"));
                    propList.add(auditProp);
                }
                if(props.get("o365FullPermission") != null)
                {
                    auditProp = new Properties();
                    auditProp.put("ATTRIB_LDAP_NAME", "o365FullPermission");
                    auditProp.put("ATTRIB_VALUE", O365MgmtHandler.getDisplayNameForAudit((ArrayList<String>) props.get("o365FullPermission")));
                    propList.add(auditProp);
                }
                if(props.get("o365SendOnBehalf") != null)
                {
                    auditProp = new Properties();
                    auditProp.put("ATTRIB_LDAP_NAME", "o365SendOnBehalf");
                    auditProp.put("ATTRIB_VALUE", O365MgmtHandler.getDisplayNameForAudit((ArrayList<String>) props.get("o365SendOnBehalf")));
                    propList.add(auditProp);
                }
                if(props.get("o365SendAs") != null)
                {
                    auditProp = new Properties();
                    auditProp.put("ATTRIB_LDAP_NAME", "o365SendAs");
                    auditProp.put("ATTRIB_VALUE", O365MgmtHandler.getDisplayNameForAudit((ArrayList<String>) props.get("o365SendAs")));
                    propList.add(auditProp);
                }
            }
            if(isRemoteSharedMailbox)
            {
                Properties auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME", "waadRemoteMailbox");
                auditProp.put("ATTRIB_VALUE", "true");
                propList.add(auditProp);
                
                if(props.get("waadRemoteMailboxArchieve") != null)
                {
                    auditProp = new Properties();
                    auditProp.put("ATTRIB_LDAP_NAME", "waadRemoteMailboxArchieve");
                    auditProp.put("ATTRIB_VALUE", props.get("waadRemoteMailboxArchieve"));
                    propList.add(auditProp);
                }
                if(props.get("waadRemoteRoutingAddress") != null)
                {
                    auditProp = new Properties();
                    auditProp.put("ATTRIB_LDAP_NAME", "waadRemoteRoutingAddress");
                    auditProp.put("ATTRIB_VALUE", props.get("waadRemoteRoutingAddress"));
                    propList.add(auditProp);
                }
                if(props.get("waadproxyAddresses") != null)
                {
                    auditProp = new Properties();
                    auditProp.put("ATTRIB_LDAP_NAME", "waadproxyAddresses");
                    auditProp.put("ATTRIB_VALUE", (ArrayList)props.get("waadproxyAddresses"));
                    propList.add(auditProp);
                    
                    if(!isAutoUpdateEmailBasedOnPolicy)
                    {
                        auditProp = new Properties();
                        auditProp.put("ATTRIB_LDAP_NAME", "isAutoUpdateEmailBasedOnPolicy");
                        auditProp.put("ATTRIB_VALUE", "false");
                        propList.add(auditProp);
                    }
                }
            }
            
            Long tid = new Long(request.getParameter("templateId"));
            Properties propToAudit = new Properties();
            propToAudit.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
            propToAudit.put("ATTRIB_VALUE", FcLayoutViewHandler.getLayoutName(tid,rb));
            propList.add(propToAudit);
            String creationStatus = "";
            
            if (nativeStatusProps.getProperty("STATUS_MESSAGE") != null)
            {
                creationStatus = nativeStatusProps.getProperty("STATUS_MESSAGE");
            }
            ArrayList creationMsg = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
            if (creationMsg != null && !creationMsg.isEmpty())
            {
                if (creationStatus != null && creationStatus.trim().length() > 0)
                {
                    creationStatus = creationStatus + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_but_follng_error_occured");
                }
                for (int i = 0; i < creationMsg.size(); i++)
                {
                    Hashtable creationMessage = (Hashtable) creationMsg.get(i);
                    String errorCode = (String) creationMessage.get("ERROR_CODE");
                    creationStatus = creationStatus + rb.getString((String) creationMessage.get("ERROR_MESSAGE"));
                    if (creationMessage.get("NATIVE_ERROR_MESSAGE") != null)
                    {
                        creationStatus = creationStatus + creationMessage.get("NATIVE_ERROR_MESSAGE");
                    }
                    if (errorCode != null && !errorCode.equalsIgnoreCase("0"))
                    {
                        creationStatus = creationStatus + " - " + rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code") + " - " + creationMessage.get("ERROR_CODE");
                    }
                }
            }
            if (!this.rusMessage.equals(""))
            {
                creationStatus = creationStatus + this.rusMessage;
            }

            TechAuditAPI.getInstance().auditSharedMailboxModification(loginId, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.cre_single_shared_mailbox"), userName, domainName, (ArrayList)propList, fcNativeProperties.getModifyList(), creationStatus, object_id, auditDataObj, rb);
            String statusMessage = "";
            if (nativeStatusProps.get("CREATION_MESSAGE") == null && status.equalsIgnoreCase("NO_AD"))
            {
                statusMessage = rb.getString("admp.mgmt.office365.shared_mailbox_created_successfully");
            }
            else if (nativeStatusProps.get("CREATION_MESSAGE") == null)
            {
                statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single.statmsg.success_created_sm");
                if (!this.rusMessage.isEmpty())
                {
                    statusMessage = statusMessage + "." + this.rusMessage;
                }
            }
            else
            {
                statusMessage = creationStatus;
            }
            audit_info.put("error_msg", statusMessage);
            HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
            CommonUtil.getPersistence().update(auditDataObj);

            if (!this.isBulkMgmt && nativeStatusProps.getProperty("CREATION_STATUS") != null && !nativeStatusProps.getProperty("CREATION_STATUS").equals("SEVERE"))
            {
                Integer userObjectId = 1;
                String manager = "";
                FcLayoutField field;
                if(this.userData.get(FcExecuteActionConstants.SHARED_MAILBOX_CREATION_MANAGER_FIELD_ID) != null)
                {
                    field = this.userData.get(FcExecuteActionConstants.SHARED_MAILBOX_CREATION_MANAGER_FIELD_ID);
                } else {
                    field = this.fromClientData.get(FcExecuteActionConstants.SHARED_MAILBOX_CREATION_MANAGER_FIELD_ID);
                }
                if (field != null)
                {
                    FcManager fcManager = (FcManager) field.getIComponent();
                    manager = fcManager.getDn() != null ? fcManager.getDn() : "";
                }
                this.viewId = FcExecuteActionConstants.SMB_LAYOUT_VIEW_ID;
                triggerNotifiation(audit_id, object_id, userName, manager, null, userObjectId, ReportsUtil.SINGLE_SMB_CREATION_REPORT_ID, domainName, rb, objectOUList);
                triggerCustomAction(object_id, userName, manager, null, userObjectId, ReportsUtil.SINGLE_SMB_CREATION_REPORT_ID, domainName, rb, objectOUList);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public Long updateAuditEntries(ArrayList<Long> auditObjectIdList, Properties toAudit)
    {

        Long audit_id = 0L;
        Long object_id = 0L;
        try
        {
            Integer reportId = 10015;

            if (!isBulkMgmt)
            {
                reportId = 10000;
                String status = nativeStatusProps.getProperty("CREATION_STATUS");
                if (!status.equalsIgnoreCase("SEVERE"))
                {
                    DomainHandler.updateDomainDatas(domainName, loginId, new String[]
                    {
                        "User"
                    }, false);
                }
            }
            if (isBulkMgmt && delayedTaskDO != null && !delayedTaskDO.isEmpty())
            {
                updateBulkMemberOfEntries(groupList, new Hashtable());
            }
            if (isWorkflowExcution && workFlowType.compareTo(Long.valueOf(0L)) == 0)
            {
                reportId = 10000;
            }
            else if (isWorkflowExcution)
            {
                reportId = 10015;
            }
            if (this.userName == null) this.userName = "";
            
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            
            String moduleName = "";
            if(workFlowType.longValue() == 2L)
            {
                moduleName = rb.getString("admp.workflow.listrequest.request_mode.ssp_api_request");
            }
            else if(workFlowType.longValue() == 3L)
            {
                moduleName = rb.getString("admp.workflow.listrequest.request_mode.rest_api_request");
            }
            else if(workFlowType.longValue() == 1L)
            {
                moduleName = rb.getString("admp.auto.automation.heading.automation");
            }
            else if(workFlowType.longValue() == 0L)
            {
                moduleName = rb.getString("admp.home.feature.heading.workflow");
            }
            audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(reportId), auditDataObj, rb, moduleName, requestId);
            object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, this.objectIndexId, FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId, userName, domainName, auditDataObj);
            Hashtable audit_info = new Hashtable();
            audit_info.put("object_id", object_id);
            if(auditObjectIdList!= null && nativeStatusProps.getProperty("CREATION_STATUS") != null && !nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("SEVERE"))
            {
                auditObjectIdList.add(object_id);
            }

            ArrayList<Hashtable> propList = fcNativeProperties.getPropList();
            Properties props = fcNativeProperties.getProps();
            ArrayList<String> fullGroupList = new ArrayList<String>();
            fullGroupList.addAll(this.groupList);
            Enumeration e = this.otherDomainGroupList.elements();
            while (e.hasMoreElements())
            {
                ArrayList<Properties> groups = (ArrayList<Properties>) e.nextElement();
                for (Properties otherDomainGroupProps : groups)
                {
                    fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
                }
            }
            if (fullGroupList != null && !(fullGroupList.isEmpty()) && this.isADSelected)
            {
                Properties grpList = new Properties();
                grpList.put("ATTRIB_LDAP_NAME", "memberOf");
                grpList.put("ATTRIB_VALUE_COUNT", 2L);
                grpList.put("ATTRIB_VALUE", fullGroupList);
                propList.add(grpList);
            }
            if (props.get("preventDeletion") != null)
            {
                Properties preventDeletionProps = new Properties();
                preventDeletionProps.put("ATTRIB_LDAP_NAME", "preventDeletion");
                preventDeletionProps.put("ATTRIB_VALUE_COUNT", 1L);
                preventDeletionProps.put("ATTRIB_VALUE", (String) props.get("preventDeletion"));
                propList.add(preventDeletionProps);
            }
            if (props.get("customScriptDetails") != null)
            {
                Properties grpList = new Properties();
                Hashtable customscript = (Properties) props.get("customScriptDetails");
                grpList.put("ATTRIB_LDAP_NAME", "Custom Script");
                grpList.put("ATTRIB_VALUE_COUNT", 1L);
                grpList.put("ATTRIB_VALUE", (String) customscript.get("SCRIPT_COMMAND"));
                propList.add(grpList);
            }
            if(ouName != null && isADSelected)
            {
                Properties ouProp = new Properties();
                ouProp.put("ATTRIB_LDAP_NAME", "ouName");
                ouProp.put("ATTRIB_VALUE_COUNT", 1L);
                ouProp.put("ATTRIB_VALUE", ouName);
                propList.add(ouProp);
            }
            if(props.get("proxyAddresses") != null && this.isADSelected)
            {
                Properties proxyAddressProperties = new Properties();
                proxyAddressProperties.put("ATTRIB_LDAP_NAME", "proxyAddresses");
                proxyAddressProperties.put("ATTRIB_VALUE_COUNT", 1L);
                proxyAddressProperties.put("ATTRIB_VALUE", props.get("proxyAddresses").toString());
                propList.add(proxyAddressProperties);
            }

            ArrayList<String> objectOUList = new ArrayList<String>();
            objectOUList.add(ouName);
            Properties fullNameProp = new Properties();
            fullNameProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.common.attrib_disp_name.full_name"));
            fullNameProp.put("ATTRIB_VALUE_COUNT", 1L);
            fullNameProp.put("ATTRIB_VALUE", userName);
            propList.add(fullNameProp);

            if (this.isADSelected)
            {
                for (int ijk = 0; ijk < customList.size(); ijk++)
                {
                    Hashtable customHash = customList.get(ijk);
                    Properties customProp = new Properties();
                    customProp.put("ATTRIB_LDAP_NAME", customHash.get("ATTRIB_LDAP_NAME"));
                    customProp.put("ATTRIB_VALUE_COUNT", 1L);
                    customProp.put("ATTRIB_VALUE", customHash.get("ATTRIB_VALUE"));
                    propList.add(customProp);
                }
                if (toAudit != null)
                {
                    Properties propToAud = new Properties();
                    propToAud.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
                    propToAud.put("ATTRIB_VALUE", toAudit.getProperty("TEMPLATE_NAME"));
                    propList.add(propToAud);
                }
            }
            
            updateO365AuditEntries(propList, FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId);  
            String creationStatus = "";
            if (!this.isBulkMgmt)
            {
                if (nativeStatusProps.getProperty("STATUS_MESSAGE") != null)
                {
                    creationStatus = nativeStatusProps.getProperty("STATUS_MESSAGE");
                }
                ArrayList creationMsg = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
                if (creationMsg != null && !creationMsg.isEmpty())
                {
                    if (creationStatus != null && creationStatus.trim().length() > 0)
                    {
                        creationStatus = creationStatus + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_but_follng_error_occured");
                    }
                    for (int i = 0; i < creationMsg.size(); i++)
                    {
                        Hashtable creationMessage = (Hashtable) creationMsg.get(i);
                        String errorCode = (String) creationMessage.get("ERROR_CODE");
                        if (errorCode != null && !errorCode.equalsIgnoreCase("0"))
                        {
                            creationStatus = creationStatus + rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code") + " - " + errorCode + " : ";
                        }
                        creationStatus = creationStatus + rb.getString((String) creationMessage.get("ERROR_MESSAGE"));
                        if (creationMessage.get("NATIVE_ERROR_MESSAGE") != null)
                        {
                            creationStatus = creationStatus + creationMessage.get("NATIVE_ERROR_MESSAGE");
                        }
                    }
                }
                if (!this.rusMessage.equals(""))
                {
                    if (creationStatus != null && creationStatus.trim().length() > 0)
                    {
                        creationStatus = creationStatus + ", " + this.rusMessage;
                    }
                    else
                    {
                        creationStatus = creationStatus + this.rusMessage;
                    }
                }
            }
            else
            {
                creationStatus = (String) nativeStatusProps.get("CREATION_MESSAGE");
                if (this.rusMessage.trim().length() > 0)
                {
                    creationStatus = creationStatus + " " + rusMessage;
                    nativeStatusProps.setProperty("CREATION_MESSAGE", creationStatus);
                }
            }
            if (isBulkMgmt && (!isWorkflowExcution || workFlowType.compareTo(Long.valueOf(0L)) != 0))
            {
                if (isBulkMgmt)
                {
                    TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("jsp.UserManagement.UserAdmin.create_bulk_sh_mailbox"), rb.getString("jsp.UserManagement.UserAdmin.create_bulk_sh_mailbox"), userName, domainName, (ArrayList) propList, fcNativeProperties.getModifyList(), fcNativeProperties.getWinNTAttributeList(), null, null, creationStatus, object_id, auditDataObj, rb);
                }
            }
            else
            {
                TechAuditAPI.getInstance().auditContactModification(loginId, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.cre_single_shared_mailbox"), userName, domainName, (ArrayList) propList, fcNativeProperties.getModifyList(), fcNativeProperties.getWinNTAttributeList(), creationStatus, object_id, auditDataObj, rb);
            }

            String statusMessage = "";
            if (creationStatus != null && !creationStatus.isEmpty())
            {
                statusMessage = creationStatus;
            }
            else
            {
                statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single.statmsg.success_created_sm");
            }

            if (delayedTaskDO != null && !delayedTaskDO.isEmpty() && !this.isBulkMgmt && !hasError)
            {
                statusMessage = statusMessage + rb.getString("admp.mgmt.delayed_task.audit_msg");
            }
            audit_info.put("error_msg", statusMessage);
            HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
            CommonUtil.getPersistence().update(auditDataObj);
            addDelayedTask(object_id, reportId);
            if (this.workFlowType.longValue() != 0L && !this.isBulkMgmt && nativeStatusProps.getProperty("CREATION_STATUS") != null && !nativeStatusProps.getProperty("CREATION_STATUS").equals("SEVERE"))
            {
                Integer userObjectId = 10;
                String manager = "";
                FcLayoutField field;
                if(this.userData.get(FcExecuteActionConstants.SHARED_MAILBOX_CREATION_MANAGER_FIELD_ID) != null)
                {
                    field = this.userData.get(FcExecuteActionConstants.SHARED_MAILBOX_CREATION_MANAGER_FIELD_ID);
                } else {
                    field = this.userData.get(FcExecuteActionConstants.SHARED_MAILBOX_CREATION_MANAGER_FIELD_ID);
                }
                if (field != null)
                {
                    FcManager fcManager = (FcManager) field.getIComponent();
                    manager = fcManager.getDn() != null ? fcManager.getDn() : "";
                }
                this.viewId = ColumnConfiguration.getCVId("BSMC_LAYOUT", CommonUtil.ADMIN_LOGIN_ID);
                triggerNotifiation(audit_id, object_id, userName, manager, null, userObjectId, ReportsUtil.SINGLE_SMB_CREATION_REPORT_ID, domainName, rb, objectOUList);
                triggerCustomAction(object_id, userName, manager, null, userObjectId, ReportsUtil.SINGLE_SMB_CREATION_REPORT_ID, domainName, rb, objectOUList);
            }
            if(isWorkflowExcution())
            {
                NotificationMacro macro = (NotificationMacro)NotificationTemplateHandler.macroMap.get(this.wfRequestId);
                if(macro != null && AutomationUtil.isNotifyEnabledAutomation((Long) macro.getIds().get("automationId")))
                {
                    if (auditDataObject != null)
                    {
                        auditDataObject.merge(auditDataObj);    
                    }
                    else
                    {
                        auditDataObject = auditDataObj;    
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return audit_id;

    }

    public void setIsCreationSuccess()
    {
        if (nativeStatusProps != null)
        {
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

    public Properties getSingleSMErrorMessage(NativeError statusObject)
    {
        String statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single.statmsg.success_created_sm");

        Properties statusProps = new Properties();
        ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
        ArrayList<Hashtable> errorList = new ArrayList<Hashtable>();
        String errorSeverity = null;

        if (statusObject.getErrorMessage(this.domainName, rb) != null)
        {
            errorList = statusObject.getErrorList(this.domainName);
            errorSeverity = statusObject.getSeverityLevel(this.domainName);
            if (errorSeverity != null)
            {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE", errorList);
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            return statusProps;
        }

        //  Distinguished Name
        if (statusObject.getErrorMessage(this.distinguishedName, rb) != null)
        {
            errorList = statusObject.getErrorList(this.distinguishedName);
            errorSeverity = statusObject.getSeverityLevel(this.distinguishedName);
            if (errorSeverity != null)
            {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE", errorList);
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            return statusProps;
        }
        // Checking for Native Error for custom attributes and Group Membership.
        // Custom Attributes
        if (statusObject.getErrorMessage(this.searchString, rb) != null)
        {
            errorList = statusObject.getErrorList(this.searchString);
            errorSeverity = statusObject.getSeverityLevel(this.searchString);
            if (errorSeverity != null && errorSeverity.equals("SEVERE"))
            {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.put("CREATION_MESSAGE", errorList);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                return statusProps;
            }
            else
            {
                if (!errorList.isEmpty())
                {
                    for (Hashtable hashtable : errorList)
                    {
                        messageList.add(hashtable);
                    }
                }
            }
        }

        //GroupMembership
        for (Object object : this.groupList)
        {
            if (statusObject.getErrorMessage(object, rb) != null)
            {
                errorList = statusObject.getErrorList(object);
                if (!errorList.isEmpty())
                {
                    for (Hashtable hashtable : errorList)
                    {
                        messageList.add(hashtable);
                    }
                }
            }
        }
        if (messageList.size() > 0)
        {
            statusProps.setProperty("CREATION_STATUS", "WARNING");
            statusProps.setProperty("STATUS_MESSAGE", statusMessage);
            statusProps.put("CREATION_MESSAGE", messageList);
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
            return statusProps;
        }

        statusProps.setProperty("CREATION_STATUS", "SUCCESS");
        statusProps.setProperty("STATUS_MESSAGE", statusMessage);
        
        statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
        return statusProps;
    }

    public Properties getBulkSMErrorMessage(NativeError statusObject, String escapedUserName)
    {
        Properties statusProps = new Properties();
        StringBuilder messageBuilder = new StringBuilder();
        StringBuilder errCodeBuilder = new StringBuilder();
        String message = null;
        String errorSeverity = null;

        if (statusObject.getErrorMessage(this.domainName, rb) != null)
        {
            message = statusObject.getErrorMessage(this.domainName, rb);
            errorSeverity = statusObject.getSeverityLevel(this.domainName);
            errCodeBuilder.append(getErrorCodes(domainName, statusObject));
            if (errorSeverity != null)
            {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE", message);
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
            return statusProps;
        }
        //OU
        if (statusObject.getErrorMessage(this.ouName, rb) != null)
        {
            message = statusObject.getErrorMessage(this.ouName, rb);
            errorSeverity = statusObject.getSeverityLevel(this.ouName);
            errCodeBuilder.append(getErrorCodes(domainName, statusObject));
            if (errorSeverity != null)
            {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.setProperty("CREATION_MESSAGE", message);
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
            return statusProps;
        }
        if (statusObject.getErrorMessage(this.userName, rb) != null)
        {
            message = statusObject.getErrorMessage(this.userName, rb);
            errorSeverity = statusObject.getSeverityLevel(this.userName);
            errCodeBuilder.append(getErrorCodes(this.userName, statusObject));
            if (errorSeverity != null && errorSeverity.equals("SEVERE"))
            {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE", message);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
                return statusProps;
            }
            else
            {
                messageBuilder.append(message);
            }
        }
        if(!this.userName.equals(escapedUserName))
        {
            if(statusObject.getErrorMessage(escapedUserName, rb) != null)
            {
                message = statusObject.getErrorMessage(escapedUserName, rb);
                errorSeverity = statusObject.getSeverityLevel(escapedUserName);
                errCodeBuilder.append(getErrorCodes(escapedUserName, statusObject));
                if(errorSeverity != null && errorSeverity.equals("SEVERE"))
                {
                    statusProps.setProperty("CREATION_STATUS", errorSeverity);
                    statusProps.setProperty("CREATION_MESSAGE", message);
                    statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                    statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                    statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
                    return statusProps;
                }
                else
                {
                    messageBuilder.append(message);
                }
            
            }
        }
        for (Object object : this.groupList)
        {
            if (statusObject.getErrorMessage(object, rb) != null)
            {
                messageBuilder.append(statusObject.getErrorMessage(object, rb));
            }
            errCodeBuilder.append(getErrorCodes(object, statusObject));
        }
        
        if (messageBuilder.length() > 0)
        {
            statusProps.setProperty("CREATION_STATUS", "WARNING");
            statusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.successfully_created_mailbox_but_following_errors_occured"), messageBuilder.toString()));
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
            statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
            return statusProps;
        }
        statusProps.setProperty("CREATION_STATUS", "SUCCESS");
        String statusMsg=rb.getString("admp.mgmt.user_mgmt.cre_single.statmsg.success_created_sm");
        if (delayedTaskDO!=null && !delayedTaskDO.isEmpty() && !hasError) 
        {       
           statusMsg=statusMsg+rb.getString("admp.mgmt.delayed_task.audit_msg");
        }
        statusProps.setProperty("CREATION_MESSAGE", statusMsg);
        statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
        statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
        return statusProps;
    }

    public boolean getIsBulkMgmt()
    {
        return false;
    }

    public void setFieldValueList(Properties fieldValue)
    {

    }

    public Properties getNativeStatusProps()
    {
        return nativeStatusProps;
    }

    public void setSingleUserErrorMessage(String errorMessage)
    {
        ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
        messageList = (ArrayList<Hashtable>) nativeStatusProps.get("CREATION_MESSAGE");
        if (messageList == null)
        {
            messageList = new ArrayList<Hashtable>();
        }
        Hashtable errorHash = new Hashtable();
        errorHash.put("ERROR_MESSAGE", errorMessage);
        if(!isADSelected)
        {
            errorHash.put("NATIVE_ERROR_MESSAGE", "");
            nativeStatusProps.put("CREATION_STATUS", "SEVERE");
        }
        messageList.add(errorHash);
        nativeStatusProps.put("CREATION_MESSAGE", messageList);
        nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
    }
}
