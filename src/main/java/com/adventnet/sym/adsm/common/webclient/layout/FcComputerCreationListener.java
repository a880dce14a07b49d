/*
 * Creates a computer object in a directory from layout form data, either directly or as a workflow
 * request, and records the outcome in status properties and audit rows. doAction stores the
 * request context and runs createComputer. createComputer resolves and authorizes the target OU
 * and builds the account name. It then adds the computer with its groups and applies custom
 * attributes, domain-users membership, join rights, a script, cross-domain groups and deletion
 * protection. nativeStatusProps carries CREATION_STATUS and its messages from creation to the
 * response and audit methods, which read it afterwards. createRequest instead stores the form rows
 * and opens a workflow request after an OU scope check.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcComputerMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.reports.ComputerHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import javax.naming.ldap.LdapName;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inherited fields such as fcNativeProperties, nativeStatusProps, statusObject, identifiedOUs,
 * isBulkMgmt and workFlowType hold the state these methods share. Each step reads what an earlier
 * step stored on the instance, so the calls must run in the order the flow sets.
 */
public class FcComputerCreationListener extends FcADMgmtListener {

    /**
     * Holds the computer name. createComputer reads it from the userName property, while
     * preMgmtActions reads it from displayName. The audit, script and deletion-protection steps
     * use it as the object name.
     */
    String userName = null;
    /**
     * Full account name as entered, copied before createComputer cuts samAccountName to 15
     * characters and appends "$".
     */
    String computerLogonName = null;
    /**
     * Target container DN. createComputer may replace it with the bulk common container or the DN
     * returned by the parent check, and sets it to "-" when authorization fails with no OU.
     */
    String ouName = null;
    /**
     * Collects domain, name, property, modify, group, script and preventDeletion values during
     * createComputer. Being a Hashtable, it throws on a null key or value, so each put needs a
     * non-null argument.
     */
    Hashtable auditLogProps = new Hashtable();
    /**
     * Custom attribute entries split from the form by updateCustomAttributeProperties.
     * createComputer writes them after the add and updateAuditEntries walks them, so the audit
     * expects createComputer to have run first.
     */
    ArrayList<Hashtable> customList;
    /**
     * Output of the custom script, empty until a script runs; setStatusMsgForResponse hands it to
     * the request.
     */
    String customScriptResult = "";
    /**
     * Audit data gathered for notify-enabled automations; each later audit pass merges its new
     * data object into this one instead of replacing it.
     */
    DataObject auditDataObject = null;

    /**
     * Sets the inherited defaults for this object kind. objectType "computer" is passed to the
     * audit object rows and to the default group lookup in updateAuditEntries.
     */
    public FcComputerCreationListener() {
        defaultGroupRID = "515";
        objectType = "computer";
    }

    /**
     * Drops executeLayoutForm and runs the eight-argument form.
     */
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm) {
        doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId);
    }

    /**
     * Stores only the creation id, domain, layout, client data, user data and login id; adData and
     * fcIamApps are not kept. After createComputer the OU cache is cleared, so a later call
     * resolves containers again.
     */
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
        this.creationId = creationId;
        this.domainName = domainName;
        this.executeLayout = executeLayout;
        this.fromClientData = fromClientData;
        this.userData = userData;
        this.loginId = loginId;
        createComputer();
        clearIdentifiedOUs();
    }

    /**
     * Runs the whole creation and leaves its outcome in nativeStatusProps; nothing is thrown.
     * Every exception ends in the catch, and the finally block still adds messages for
     * unauthorized fields and removed sensitive attributes.
     */
    public void createComputer() {
        // Declared before the try so the finally block can report removed names even when creation
        // stops early.
        ArrayList<String> removedCustomAttributes = new ArrayList<>();
        try {
            mgmtLog.log(Level.INFO, " FcComputerCreation Started ");
            setSourceAction("admp.mgmt.fc_layout_common.text_computer_creation");
            // These handler calls prepare the field data on fromClientData in the order shown,
            // before updateCustomAttributeProperties reads the same container.
            FcComputerMgmtHandler.getInstance().updateFieldsTableName(fromClientData);
            FcComputerMgmtHandler.getInstance().initDataObjForFieldsToAttributes();
            FcComputerMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
            FcComputerMgmtHandler.getInstance().updateFieldsActionId(fromClientData);
            FcComputerMgmtHandler.getInstance().updateDefaultComponentId(fromClientData);
            FcComputerMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
            //Prepare native Properties
            FcNativeProperties fcNativeProperties = this.fcNativeProperties;
            // Besides returning the custom attributes, this call fills fcNativeProperties through
            // addAttributeToNativeProps, so getProps below must come after it.
            customList = updateCustomAttributeProperties(fromClientData);
            Properties props = fcNativeProperties.getProps();
            this.userName = props.getProperty("userName");
            this.ouName = props.getProperty("OUName");
            if (this.ouName != null) {
                // In bulk mode a non-empty common container replaces the per-row OU, so every row
                // lands in the same container.
                if (isBulkMgmt && commonContainerName != null && !commonContainerName.equals("")) {
                    ouName = commonContainerName;
                }
                String processedOUName = null;
                String lowerCaseOuName = ouName.toLowerCase();
                // identifiedOUs caches the checked parent per lower-cased OU name, so names that
                // differ only in case are resolved once per doAction. A null result is cached too,
                // and it then leaves ouName unchanged.
                if (!identifiedOUs.containsKey(lowerCaseOuName)) {
                    processedOUName = MgmtUtil.checkAndCreateParent(domainName, ouName, loginId);
                    identifiedOUs.put(lowerCaseOuName, processedOUName);
                }
                processedOUName = identifiedOUs.get(lowerCaseOuName);
                if (processedOUName != null) {
                    ouName = processedOUName;
                }

            }
            // Workflow runs check the OU against the delegated OU list of authObject when one is
            // set, or against the login's rights otherwise. Direct runs also pass the
            // container-selection action id.
            Boolean ouAuthorised = Boolean.FALSE;
            if (this.isWorkflowExcution()) {
                if (this.authObject != null) {
                    ArrayList delegatedOUList = ClientAuthorizationUtil.getAuthorizedOUList(authObject, domainName);
                    ouAuthorised = HelpdeskUtil.isAuthorizedOU(delegatedOUList, ouName);
                } else {
                    ouAuthorised = HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName);
                }
            } else {
                ouAuthorised = HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName, FcExecuteActionConstants.computerCreationSelectContainerActionId, authObject);
            }
            if (ouAuthorised == false) {
                this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                // Single-object responses keep CREATION_MESSAGE as a list of hashtables with
                // ERROR_MESSAGE. Bulk rows keep it as one formatted string, with STATUS_MESSAGE
                // beside it. Later code reads it in the matching shape.
                if (!this.isBulkMgmt) {
                    ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
                    messageList = (ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE");
                    if (messageList == null) {
                        messageList = new ArrayList<Hashtable>();
                    }
                    Hashtable errorHash = new Hashtable();
                    errorHash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), ouName));
                    messageList.add(errorHash);
                    this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                    this.nativeStatusProps.put("CREATION_MESSAGE", messageList);

                } else {
                    this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                    this.nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"));
                    this.nativeStatusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), ouName));
                }
                // Gives the audit and response a printable container when none was supplied.
                if (ouName == null) {
                    ouName = "-";
                }
                // Returns without creating anything; the finally block still runs.
                return;
            }
            ArrayList groupList = fcNativeProperties.getGroupList();
            otherDomainGroupList = fcNativeProperties.getOtherDomainGroupList();
            String CREATION_STATUS = "";
           
            mgmtLog.log(Level.INFO, " Computer Creation : domainName " + domainName);
            mgmtLog.log(Level.INFO, " LoginId  " + loginId);
            mgmtLog.log(Level.INFO, " OU Name :" + ouName);
            mgmtLog.log(Level.INFO, " User Name :" + userName);
            mgmtLog.log(Level.INFO, " getPropsList " + fcNativeProperties.getPropList());
            mgmtLog.log(Level.INFO, " modifyList " + fcNativeProperties.getModifyList());
            mgmtLog.log(Level.INFO, " GroupsList " + groupList);
            mgmtLog.log(Level.INFO, " OtherDomGroupsList " + otherDomainGroupList.toString());
            auditLogProps.put("domainName", domainName);
            auditLogProps.put("userName", userName);
            auditLogProps.put("propList", fcNativeProperties.getPropList());
            auditLogProps.put("modifyList", fcNativeProperties.getModifyList());
            auditLogProps.put("JTD", "jtd");
            // Flattens same-domain and cross-domain groups into one list for the audit props. For
            // example, two local group DNs plus one domain entry holding three group Properties
            // give five DNs.
            ArrayList<String> fullGroupList = new ArrayList<String>();
            fullGroupList.addAll(groupList);
            Enumeration e = otherDomainGroupList.elements();
            while (e.hasMoreElements()) {
                ArrayList<Properties> groups = (ArrayList<Properties>) e.nextElement();
                for (Properties otherDomainGroupProps : groups) {
                    fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
                }
            }
            auditLogProps.put("groupList", fullGroupList);
            if (props.get("customScriptDetails") != null) {
                auditLogProps.put("CustomScriptDetails", (Properties) props.get("customScriptDetails"));
            }
            if(props.get("preventDeletion") != null){
                auditLogProps.put("preventDeletion", (String)props.get("preventDeletion"));
            }
            // Defaults to empty so the length check and concatenation below never see null.
            String computerName = "";
            if (props.get("userName") != null) {
                computerName = props.getProperty("userName");
            }
            String samAccountName = "";
            // Without an explicit samAccountName, the computer name is used.
            if (props.get("samAccountName") != null) {
                samAccountName = props.getProperty("samAccountName");
            } else {
                samAccountName = computerName;
            }
            computerLogonName = new String(samAccountName);
            // Example: ACCOUNTING-WORKSTATION01 (24 characters) is cut to ACCOUNTING-WORK and
            // becomes ACCOUNTING-WORK$. A short name already ending in "$" gains no second one,
            // while computerLogonName keeps the uncut text.
            if (samAccountName.length() > 15) {
                samAccountName = samAccountName.substring(0, 15);
            }
            if (!samAccountName.endsWith("$")) {
                samAccountName = samAccountName.concat("$");
            }
            // The initial password is the lower-cased computer name, so PC01 gives pc01.
            String password = computerName.toLowerCase();
            ArrayList propList = fcNativeProperties.getPropList();
            // drop attribute 3032 from the properties passed to addComputer
            ArrayList modPropList = (ArrayList) propList.clone();
            for (int i = 0; i < modPropList.size(); i++) {
                Hashtable details = (Hashtable) modPropList.get(i);
                Integer attribId = (Integer) details.get("ATTRIB_ID");
                if (attribId.equals(3032)) {
                    modPropList.remove(i);
                }
            }
            // Runs before the license check and the add call below.
            processDelayTasks(fcNativeProperties);


            // When the computer management license is exceeded, the status becomes WARNING with a
            // string message, and no computer is added.
            boolean isLicenseExceeded = CommonUtil.isLicenseExceeded("computerMgmt");
            if (isLicenseExceeded) {
                this.nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
                this.nativeStatusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.bulk_creation.common.statmsg.could_not_upd_more_than_100_lic_level_exceed"));
                this.nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                this.nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
                return;
            }
            //Create Computer			
            statusObject = ADHandler.addComputer(domainName, loginId, ouName, computerName, samAccountName, password, modPropList, new ArrayList(), groupList);
            //Build status properties from the add result
            this.nativeStatusProps = getBulkUserErrorMessage(computerName);
            //Get Creation Status
            CREATION_STATUS = this.nativeStatusProps.getProperty("CREATION_STATUS");
            // Filter that finds the new computer by name for the custom-attribute update. Escaping
            // keeps characters such as parentheses in the name from changing the filter's
            // structure, so PC(1) becomes PC\281\29.
            String searchString = "(&(objectClass=computer)(objectCategory=computer)(name=" + escapeLdapFilterValue(computerName) + "))";
            // Custom attributes are written with a second modify after the add succeeds or warns.
            // Sensitive ones are first removed from customList, and their names are reported in
            // the finally block. A SEVERE or missing status sets hasError instead.
            if (CREATION_STATUS != null && !CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                removedCustomAttributes = FcLayoutUtil.removeSensitiveAttributes(customList);
                if (!customList.isEmpty()) {
                    NativeError customError = ADHandler.searchAndModifyComputer(domainName, loginId, ouName, searchString, null, customList, new ArrayList(), false);
                    // Errors from the modify are added to nativeStatusProps in the single or bulk
                    // message shape.
                    if (!this.isBulkMgmt) {
                        AddUserErrorHandler.setSingleUserCustomAttributesError(rb, this.nativeStatusProps, customError, searchString);
                    } else {
                        AddUserErrorHandler.setBulkUserCustomAttributesError(rb, this.nativeStatusProps, customError, searchString);
                    }
                }
            } else {
                hasError = Boolean.TRUE;
            }
            // Built from the raw name and the resolved OU; PC01 in OU=Sales,DC=corp,DC=local gives
            // CN=PC01,OU=Sales,DC=corp,DC=local. It is the target of the membership and
            // join-rights calls below.
            String distinguishedName = "CN=" + computerName + "," + ouName;
            if (CREATION_STATUS != null && !CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                boolean isDomainUserAMember = false;
                boolean isDomainUserPrimaryGrp = false;
                if (props.get("domainUsersGroupAvailable") != null) {
                    isDomainUserAMember = (Boolean) props.get("domainUsersGroupAvailable");
                }
                if (props.get("isDomainUsersPrimaryGroup") != null) {
                    isDomainUserPrimaryGrp = (Boolean) props.get("isDomainUsersPrimaryGroup");
                }
                // The computer is added to the domain-users group by SID only when it is reported
                // neither as a member nor as having that group as primary, and a SID is given. The
                // single entry names the member attribute with the new DN.
                if (!isDomainUserAMember && !isDomainUserPrimaryGrp && props.get("domainUserGroupSid") != null) {
                    ArrayList list = new ArrayList();
                    Properties p = new Properties();
                    p.put("ATTRIB_VALUE", distinguishedName);
                    p.put("ATTRIB_VALUE_COUNT", new Long(1));
                    p.put("DATA_HANDLER_TYPE", new Long(3));
                    p.put("ATTRIB_LDAP_NAME", "member");
                    p.put("DW_CONTROL_CODE", new Long(4));
                    list.add(p);
                    ADHandlerForMgmt.modifyGroup(domainName, loginId, (String) props.get("domainUserGroupSid"), distinguishedName, list, null);
                }
                // Join rights are set up only after a SUCCESS or WARNING add.
                if (CREATION_STATUS.equalsIgnoreCase("SUCCESS") || CREATION_STATUS.equalsIgnoreCase("WARNING")) {
                    String joinerDN = (String) props.get("joinToDomain");
                    String joinerSid = "";
                    String dnForAudit = "";
                    Boolean isValidDn = false;
                    // A value that parses as an LDAP name is treated as a DN and resolved to a SID
                    // in its own domain. Anything else is treated as a GUID, whose lookup supplies
                    // both the SID and the DN.
                    try {
                        new LdapName(joinerDN);
                        isValidDn = true;
                    } catch (Exception ex1) {
                    }
                    if (isValidDn) {
                        joinerSid = UserMgmtUtil.getSIDFromDN(DomainUtil.getDomainNamefromDN(joinerDN), joinerDN);
                        dnForAudit = joinerDN;
                    } else {
                        JSONObject objDetails = UserMgmtUtil.getSidandDNFromGuid(joinerDN);
                        joinerSid = objDetails.optString("sid");
                        dnForAudit = objDetails.optString("dn");
                    }
                    // With no joinToDomain value, nothing is delegated.
                    if (joinerDN != null) {
                        ArrayList JoinersList = new ArrayList();
                        // An empty SID falls back to the raw value, so the error branch below is
                        // reached only when joinToDomain is itself an empty string.
                        if (joinerSid.isEmpty()) {
                            joinerSid = joinerDN;
                        }
                        if (!joinerSid.isEmpty()) {
                            JoinersList.add(joinerSid);
                            //delegate join-to-domain rights on the new computer to the joiner
                            ArrayList aceList = new ArrayList();
                            // The four ACE entries share the same ACE type, ACE id and zero
                            // inheritance flag, and differ only in access mask and permission
                            // GUID. They are applied together to the new computer's DN for the
                            // single joiner in JoinersList.
                            Hashtable aceHash = new Hashtable();
                            aceHash.put("ACCESS_MASK", 0x00000008L);
                            aceHash.put("PERMISSION_GUID", "{72e39547-7b18-11d1-adef-00c04fd8d5cd}");
                            aceHash.put("INHERIT_TYPE_FLAG", new Long(0));
                            aceHash.put("ACE_ID", new Long(1));
                            aceHash.put("ACE_TYPE", 0x0005L);
                            aceHash.put("operation", "add");
                            aceList.add(aceHash);
                            aceHash = new Hashtable();
                            aceHash.put("ACCESS_MASK", 0x00000008L);
                            aceHash.put("PERMISSION_GUID", "{f3a64788-5306-11d1-a9c5-0000f80367c1}");
                            aceHash.put("INHERIT_TYPE_FLAG", new Long(0));
                            aceHash.put("ACE_ID", new Long(1));
                            aceHash.put("ACE_TYPE", 0x0005L);
                            aceHash.put("operation", "add");
                            aceList.add(aceHash);
                            aceHash = new Hashtable();
                            aceHash.put("ACCESS_MASK", 0x00000020L);
                            aceHash.put("PERMISSION_GUID", "{4c164200-20c0-11d0-a768-00aa006e0529}");
                            aceHash.put("INHERIT_TYPE_FLAG", new Long(0));
                            aceHash.put("ACE_ID", new Long(1));
                            aceHash.put("ACE_TYPE", 0x0005L);
                            aceHash.put("operation", "add");
                            aceList.add(aceHash);
                            // CONTROL ACCESS
                            aceHash = new Hashtable();
                            aceHash.put("ACCESS_MASK", 0x00000100L);
                            aceHash.put("PERMISSION_GUID", "{00299570-246d-11d0-a768-00aa006e0529}");
                            aceHash.put("INHERIT_TYPE_FLAG", new Long(0));
                            aceHash.put("ACE_ID", new Long(1));
                            aceHash.put("ACE_TYPE", 0x0005L);
                            aceHash.put("operation", "add");
                            aceList.add(aceHash);
                            // Records the resolved joiner DN in propList only, for the audit; it
                            // is not part of the add call.
                            Properties p = new Properties();
                            p.put("ATTRIB_VALUE", dnForAudit);
                            p.put("ATTRIB_LDAP_NAME", "joinToDomain");
                            propList.add(p);
                            ADHandler.delegateTemplate(domainName, loginId, aceList, JoinersList, distinguishedName);
                        } else {
                            // Without a SID the status drops to WARNING, and the join error goes
                            // into CREATION_MESSAGE in the shape used by the current mode.
                            System.out.println("error in getting the SID of the specifed DN for join to domain : " + joinerDN);
                            Hashtable hash = new Hashtable();
                            hash.put("ERROR_MESSAGE", rb.getString("admp.mgmt.comp_mgmt.cre_bulk_user.err_msg_join_to_domain_str"));
                            if (!this.isBulkMgmt) {
                                if (this.nativeStatusProps.get("CREATION_MESSAGE") == null) {
                                    this.nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                                }
                                ((ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                            } else {
                                this.nativeStatusProps.setProperty("CREATION_MESSAGE", this.nativeStatusProps.getProperty("STATUS_MESSAGE", "") + " " + hash.get("ERROR_MESSAGE"));
                            }
                            this.nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
                        }
                    }
                }
                // The script runs after SUCCESS, or after WARNING when IGNORE_WARNING is true.
                // IGNORE_WARNING must be present, since it is unboxed to a boolean. The object
                // name passed is userName.
                Properties customScriptProps = (Properties) props.get("customScriptDetails");
                if(customScriptProps != null){
                    boolean ignoreWarning = (Boolean) customScriptProps.get("IGNORE_WARNING");
                    if((CREATION_STATUS.equalsIgnoreCase("SUCCESS")) || (ignoreWarning == true) && (CREATION_STATUS.equalsIgnoreCase("WARNING"))){
                        customScriptProps.put("OBJECT_NAME", userName);
                        customScriptResult = customScriptExecution(customScriptProps);
                        // Only bulk rows fold the script output into CREATION_MESSAGE; single
                        // responses get it through setStatusMsgForResponse.
                        if(this.isBulkMgmt && (customScriptResult != null) && !customScriptResult.equals("")){
                            this.nativeStatusProps.setProperty("CREATION_MESSAGE", this.nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + customScriptResult);
                        }
                    }
                }
            }
            // This check uses the status captured right after the add, not the value the join step
            // may have changed.
            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                if (!otherDomainGroupList.isEmpty()) {
                    // Adds the new DN to groups in other domains. The returned text lists failures
                    // and, in bulk mode, is appended to CREATION_MESSAGE.
                    StringBuilder otherDomainGroupError = addToCrossDomainGroups(domainName, distinguishedName);
                    if (otherDomainGroupError.length() > 0) {
                        mgmtLog.log(Level.INFO, "other dom grp length > 0: " + otherDomainGroupError.toString());
                        String otherDomainGroupErrorStr = "";
                        otherDomainGroupErrorStr = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.err_msg_other_domain_groups_str"), otherDomainGroupError.toString());
                        if (this.isBulkMgmt) {
                            this.nativeStatusProps.setProperty("CREATION_MESSAGE", this.nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + otherDomainGroupErrorStr);
                        }
                    }
                }
                setGroupErrorMessage();
            }
            mgmtLog.log(Level.SEVERE, "Create Computer Error Message properties are " + this.nativeStatusProps);
            // Read again because the join and custom-attribute steps may have changed the status
            // after the add.
            CREATION_STATUS = this.nativeStatusProps.getProperty("CREATION_STATUS");
            // When preventDeletion is "true", protection is set on the object and, unless the OU
            // is the domain's default naming context, on its parent. The given value, true or not,
            // is then recorded in propList for the audit.
            if (!CREATION_STATUS.equals("SEVERE") && props.get("preventDeletion") != null) {
                String preventDeletion = (String)props.get("preventDeletion");
                if(preventDeletion.equalsIgnoreCase("true")){
                    updatePreventDeletion("CN="+userName+","+ouName, "add");
                    String defaultNamingcontext = DomainUtil.getDefaultNamingContext(domainName);
                    if (!(ouName.equalsIgnoreCase(defaultNamingcontext))) {
                        updateParent(ouName);
                    }
                }
                Properties grpList = new Properties();
                grpList.put("ATTRIB_LDAP_NAME", "preventDeletion");
                grpList.put("ATTRIB_VALUE", (String)props.get("preventDeletion"));
                propList.add(grpList);
            }
            mgmtLog.log(Level.INFO, " FcComputerCreation Listener finished ");
        } catch (Exception e) {
            mgmtLog.log(Level.SEVERE, "Native Exception : " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the unauthorized-OU and license returns. Example:
            // removed attributes a and b are joined as "a,b" into the sensitive-attributes
            // message, after any unauthorized-field text.
            String errorMessage = "";
            if (!getUnAuthFieldsErrorMsg().equals("")) {
                errorMessage = getUnAuthFieldsErrorMsg();
            }
            if (!removedCustomAttributes.isEmpty()) {
                errorMessage += MessageFormat.format(rb.getString("admp.computer.modification.sensitve.custom.attributes"), String.join(",", removedCustomAttributes));
            }
            if (!errorMessage.isEmpty()) {
                Hashtable hash = new Hashtable();
                hash.put("ERROR_MESSAGE", errorMessage);
                // Single mode appends one ERROR_MESSAGE entry to the list. Bulk mode prefixes the
                // text with STATUS_MESSAGE, or with an empty string when that is absent.
                if (!this.isBulkMgmt) {
                    if (this.nativeStatusProps.get("CREATION_MESSAGE") == null) {
                        this.nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                    }
                    ((ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                } else {
                    this.nativeStatusProps.setProperty("CREATION_MESSAGE", this.nativeStatusProps.getProperty("STATUS_MESSAGE", "") + " " + hash.get("ERROR_MESSAGE"));
                }
            }
        }
    }

    /**
     * Returns -1 when Workflow is neither licensed nor a trial edition, or when an exception
     * occurs. Returns -2 when the target container falls outside the requester's OU scope, and
     * otherwise the id from createWorkFlowRequest. setStatusMsgForWorkFlowResponse reads these
     * codes.
     */
    @Override
    public Long createRequest(String domainName, JSONObject wfCreateRequestJson, FcFormDataContainer fromClientData, FcFormDataContainer userData, Long loginId, Long layoutId, FcLayout executeFormLayout, Long templateCategoryId) {
        boolean isRequestCreated = false;
        Long requestId = -1L;
        try {
            this.domainName = domainName;
            this.fromClientData = fromClientData;
            this.userData = userData;
            this.loginId = loginId;
            Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("Workflow");
            if (!(LicenseMgr.getInstance().isTrailEdition()) && !errorId) {
                return -1L;
            }
            setSourceAction("admp.mgmt.fc_layout_common.text_computer_creation");

            // Must run before the rows are filled, since it builds the customFieldsContainer used
            // just below.
            preMgmtActions();
            // New ids link all rows stored for this request, and are also kept on the instance for
            // the audit.
            Long objectCreationId = FcExecuteFormFlow.getNewObjectCreationId();
            Long objectIndexId = FcExecuteFormFlow.getNewObjectIndexId(objectCreationId, layoutId);
            DataObject dataObj = (DataObject) CommonUtil.getPersistence().constructDataObject();
            this.creationId = objectCreationId;
            this.objectIndexId = objectIndexId;

            FcComputerMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
            FcComputerMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
            FcComputerMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
            FcComputerMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
            FcComputerMgmtHandler.getInstance().updateFieldsAttributes(userData);
            FcComputerMgmtHandler.getInstance().updateFieldValuesToAttributes(userData);

            // User data rows go under the user-data id, and both the client fields and the custom
            // fields go under the result id.
            FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.userDataId, userData, FcExecuteActionConstants.computerCreationTemplateCategoryId);
            FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, fromClientData, FcExecuteActionConstants.computerCreationTemplateCategoryId);
            FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, customFieldsContainer, FcExecuteActionConstants.computerCreationTemplateCategoryId);

            JSONArray selectedIamAppsJsonArray = executeFormLayout.getSelectedIamAppsJsonArray();
            FcLayoutBulkViewHandler.addSelectedIamAppsRow(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, selectedIamAppsJsonArray, templateCategoryId);

            // The rows are stored here, before the OU check below.
            CommonUtil.getPersistence().add(dataObj);

            String containerName = FcLayoutUtil.getOUNameFromContainer(fromClientData);

            // An empty requester OU list means no restriction. Otherwise a container not listed
            // directly is compared with the list expanded by criteria: exact matches when child
            // OUs are excluded, name suffixes when they are included. With OU=Sales,DC=corp, the
            // container OU=East,OU=Sales,DC=corp passes only in the second case.
            ArrayList ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
            if (ouList.size() > 0 && !ouList.contains(containerName)) {
                boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
                Criteria c = null;
                if (isExcludeChildOu) {
                    c = OUUtil.getOUCriteriaWithEquals("ADSMOUDetails", ouList);
                } else {
                    c = OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails", ouList);
                }
                ouList = OUUtil.getOUList(domainName, c);
                if (!ouList.contains(containerName)) {
                    return -2L;  // Access Denied
                }
            }
            // Records the container and layout against the creation id before the workflow request
            // is opened.
            FcLayoutUpdateHandler.updateObjectCreationIdDetails(objectCreationId, domainName, containerName, layoutId);
            requestId = FcExecuteFormFlow.createWorkFlowRequest(objectCreationId, FcExecuteActionConstants.computerCreationTemplateCategoryId, loginId, domainName, wfCreateRequestJson, rb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestId;
    }

    /**
     * Prepares the client fields, splits the custom fields into the inherited
     * customFieldsContainer and fills fcNativeProperties. Unlike createComputer, it takes userName
     * from the displayName property.
     */
    public void preMgmtActions() throws Exception {
        FcComputerMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
        FcComputerMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
        Properties prop = new Properties();
        prop.put("domainName", domainName);
        Properties ldapVsValueProps = FcComputerMgmtHandler.getInstance().getLdapVsValues(fromClientData, prop);
             customFieldsContainer = new FcFormDataContainer();
            customFieldsContainer.splitCustomFields(fromClientData);
            FcComputerMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
            FcComputerMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);

        //Prepare native Properties
        FcNativeProperties fcNativeProperties = this.fcNativeProperties;
 
        getProperties(false, fromClientData, fcNativeProperties, ldapVsValueProps, "computer");

        Properties props = fcNativeProperties.getProps();
        
        this.userName = props.getProperty("displayName");         
        this.ouName = props.getProperty("OUName");
        if (props.get("samAccountName") != null) {
            computerLogonName = props.getProperty("samAccountName");
        }
    }
     /**
      * Maps the request id from createRequest to the response status. No Workflow license gives
      * SEVERE with the license text. In single mode, -2 is an OU failure, -3 adds a
      * description-length error to the message list, -1 is a failure, and any other value is a
      * success showing the id. Bulk mode with a license sets no status here.
      */
     public void setStatusMsgForWorkFlowResponse(HttpServletRequest request, Long requestId) {
        request.setAttribute("userName", this.fcNativeProperties.getProps().getProperty("userName"));
        request.setAttribute("ouName", ouName);
        Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("Workflow");

        if (!(LicenseMgr.getInstance().isTrailEdition()) && !errorId) {
            this.nativeStatusProps.setProperty("STATUS_MESSAGE", LicenseMgr.getInstance().getlicenseMessage("Workflow", rb));
            this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
        } else if (!this.isBulkMgmt) {
            if (requestId.compareTo(-2L) == 0) {
                this.nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), requestId.toString()));
                this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
            } else if (requestId.compareTo(-3L) == 0) {
                ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
                messageList = (ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE");
                if (messageList == null) {
                    messageList = new ArrayList<Hashtable>();
                }
                Hashtable errorHash = new Hashtable();
                errorHash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.alert_desc_should_not_exceed_1024_characters"), requestId.toString()));
                messageList.add(errorHash);
                this.nativeStatusProps.put("CREATION_MESSAGE", messageList);
                this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
            } else if (requestId.compareTo(-1L) != 0) {
                this.nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_computer.message_success"), requestId.toString()));
                this.nativeStatusProps.setProperty("CREATION_STATUS", "SUCCESS");
            } else {
                this.nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_single_computer.message_failure"));
                this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
            }
        }
        request.setAttribute("statusProps", this.nativeStatusProps);
     }
    /**
     * Delegates to getProperties for computer objects, passing false as the first argument;
     * updateCustomAttributeProperties calls it.
     */
    public void addAttributeToNativeProps(FcFormDataContainer fromClientData, FcNativeProperties fcNativeProperties, Properties ldapVsValueProps) throws Exception {
        getProperties(false, fromClientData, fcNativeProperties, ldapVsValueProps, "computer");
    }
    /**
     * The templateId request parameter must be numeric: new Long throws NumberFormatException on a
     * missing or non-numeric value, before any audit is written. The template name found for that
     * id is added to the audit entries.
     */
    public void setStatusMsgForResponse(HttpServletRequest request) {
        request.setAttribute("statusProps", nativeStatusProps);
        request.setAttribute("userName", this.userName);
        request.setAttribute("customScriptResult",this.customScriptResult);
        request.getRemoteHost();
        Long tid = new Long(request.getParameter("templateId"));
        Properties toAudit = new Properties();
        toAudit.setProperty("TEMPLATE_NAME", FcLayoutViewHandler.getLayoutName(tid, rb));
        updateAuditEntries(null, toAudit);
    }

    /**
     * The overloads default the id list and the template data to null.
     */
    public Long updateAuditEntries() {
        return updateAuditEntries(null);
    }

    public Long updateAuditEntries(ArrayList<Long> auditObjectIdList) {
        return updateAuditEntries(auditObjectIdList, null);
    }



    /**
     * Builds and stores one audit row for this creation and returns its audit id, or 0 when an
     * exception occurs before fillAuditDetails. Entries are appended to the live propList of
     * fcNativeProperties, so a second call appends them again.
     */
    public Long updateAuditEntries(ArrayList<Long> auditObjectIdList, Properties toAudit) {
        Long audit_id = 0L;
        Long object_id = 0L;
        try {
            //Reload Domain Data
            String creationStatus = this.nativeStatusProps.getProperty("CREATION_STATUS");
            // Domain computer data is reloaded only when creation did not fail.
            if (!creationStatus.equalsIgnoreCase("SEVERE")) {
                DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"Computer"}, false);
            }
            DataObject auditDataObj = (DataObject) CommonUtil.getPersistence().constructDataObject();
            Integer reportId = ReportsUtil.SINGLE_COMPUTER_CREATION_REPORT_ID;
            // Bulk runs use the bulk report unless they run in SUC workflow mode.
            if (this.isBulkMgmt && !isSUCWorkflowMode) {
                reportId = ReportsUtil.BULK_COMPUTER_CREATION_REPORT_ID;
            }

            String moduleName = "";

            // workFlowType values 2, 3, 1 and 0 each choose a request-mode label. Any other value
            // leaves the label empty, which selects the shorter fillAuditDetails overload below.
            if (workFlowType == 2) {
                moduleName = rb.getString("admp.workflow.listrequest.request_mode.ssp_api_request");
            } else if(workFlowType==3){
                moduleName = rb.getString("admp.workflow.listrequest.request_mode.rest_api_request");
            }
            else if (workFlowType == 1) {
                moduleName = rb.getString("admp.auto.automation.heading.automation");
            }else if (workFlowType == 0) {
                moduleName = rb.getString("admp.home.feature.heading.workflow");
            }
            Properties computerProps = new Properties();
            computerProps.put("name", userName);
            // Looks up the new computer's GUID by name for the audit object row.
            String computerGuid = ComputerHandler.getComputerGUID(computerProps, domainName, true);
            if (!moduleName.equalsIgnoreCase("")) {
                audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, hostId, reportId, auditDataObj, rb, moduleName, requestId);
                object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objectIndexId, FcExecuteActionConstants.computerCreationTemplateCategoryId, userName, computerGuid, domainName, auditDataObj, objectType);
            } else {
                audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, hostId, reportId, auditDataObj, rb);
                object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objectIndexId, FcExecuteActionConstants.computerCreationTemplateCategoryId, userName, computerGuid, domainName, auditDataObj, objectType);
            }
            Hashtable audit_info = new Hashtable();
            audit_info.put("object_id", object_id);
            // Only ids of creations that are not SEVERE are handed back through the caller's list.
            if (auditObjectIdList != null && this.nativeStatusProps.getProperty("CREATION_STATUS") != null && !this.nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("SEVERE")) {
                auditObjectIdList.add(object_id);
            }
            ArrayList<Hashtable> propList = this.fcNativeProperties.getPropList();
            Properties props = this.fcNativeProperties.getProps(); 
            ArrayList groupList = this.fcNativeProperties.getGroupList();
            //Update Audit data object
            if (this.isBulkMgmt && delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
                updateBulkMemberOfEntries(groupList, new Hashtable());
            }
            if (props.get("customScriptDetails") != null) {
                Properties grpList = new Properties();
                Hashtable customscript = (Properties) props.get("customScriptDetails");
                grpList.put("ATTRIB_LDAP_NAME", "Custom Script");
                grpList.put("ATTRIB_VALUE_COUNT", 1L);
                grpList.put("ATTRIB_VALUE", (String)customscript.get("SCRIPT_COMMAND"));
                propList.add(grpList);
            }
            // When either domain-users flag is present, the default group DN is added to the
            // audited groups. That DN is fetched once and cached in defaultGroupProps.
            if (props.get("domainUsersGroupAvailable") != null || props.get("isDomainUsersPrimaryGroup") != null) {
                if (defaultGroupProps == null) {
                    defaultGroupProps = GroupHandler.getDefaultGroupProps(this.objectType, domainName, DelegationUtil.ADMIN_LOGIN_ID);
                }
                if (defaultGroupProps != null) {
                    groupList.add(defaultGroupProps.getProperty("DISTINGUISHED_NAME"));
                }
            }
            ArrayList<String> fullGroupList = new ArrayList<String>();
            fullGroupList.addAll(groupList);
            Enumeration e = otherDomainGroupList.elements();
            while (e.hasMoreElements()) {
                ArrayList<Properties> groups = (ArrayList<Properties>) e.nextElement();
                for (Properties otherDomainGroupProps : groups) {
                    fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
                }
            }
            // Groups are recorded as one memberOf entry holding the whole list, marked with value
            // count 2, unlike the single-value entries around it.
            if (fullGroupList != null && !fullGroupList.isEmpty()) {
                Properties grpList = new Properties();
                grpList.put("ATTRIB_LDAP_NAME", "memberOf");
                grpList.put("ATTRIB_VALUE_COUNT", 2L);
                grpList.put("ATTRIB_VALUE", fullGroupList);
                propList.add(grpList);
            }
            Properties ouProp = new Properties();               
            ouProp.put("ATTRIB_LDAP_NAME", "ouName");
            ouProp.put("ATTRIB_VALUE_COUNT", 1L);
            ouProp.put("ATTRIB_VALUE", ouName);
            propList.add(ouProp);
            ArrayList<String> objectOUList = new ArrayList<String>();
            objectOUList.add(ouName);
            // Each custom attribute becomes a single-value audit entry with its LDAP name and
            // value.
            for (int ijk = 0; ijk < customList.size(); ijk++) {
                Hashtable customHash = customList.get(ijk);
                Properties customProp = new Properties();
                customProp.put("ATTRIB_LDAP_NAME", customHash.get("ATTRIB_LDAP_NAME")); 
                customProp.put("ATTRIB_VALUE_COUNT", 1L);
                customProp.put("ATTRIB_VALUE", customHash.get("ATTRIB_VALUE"));
                propList.add(customProp);
            }
            if (toAudit != null) {
                Properties propToAud = new Properties();
                propToAud.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
                propToAud.put("ATTRIB_VALUE", toAudit.getProperty("TEMPLATE_NAME"));
                propList.add(propToAud);
            }
            String statusMessage = "";
            try {
                // For failed creations each message entry holds resource keys that are resolved
                // through rb. If a lookup fails, the raw CREATION_MESSAGE is used instead when it
                // is a string, and otherwise the message starts empty.
                if (creationStatus.equalsIgnoreCase("SEVERE")) {
                    ArrayList creationMsg = (ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE");
                    if (creationMsg != null && !creationMsg.isEmpty()) {
                        for (int i = 0; i < creationMsg.size(); i++) {
                            Hashtable creationMessage = (Hashtable) creationMsg.get(i);
                            String errorCode = (String) creationMessage.get("ERROR_CODE");
                            if (errorCode != null && !errorCode.equalsIgnoreCase("0")) {
                                statusMessage = statusMessage + rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code") + " - " + errorCode + " : ";
                            }
                            statusMessage = statusMessage + rb.getString((String) creationMessage.get("ERROR_MESSAGE")) + " " + rb.getString((String) creationMessage.get("NATIVE_ERROR_MESSAGE"));
                        }
                    }
                } else {
                    String creationMsg = this.nativeStatusProps.getProperty("CREATION_MESSAGE");
                    if (creationMsg != null && !creationMsg.isEmpty()) {
                        statusMessage = statusMessage + rb.getString(creationMsg);
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                Object rawCreationMsg = this.nativeStatusProps.get("CREATION_MESSAGE");
                statusMessage = (rawCreationMsg instanceof String) ? (String) rawCreationMsg : "";
            }
            // Bulk runs and workflow runs of type 0 are audited as bulk creation; all others are
            // audited as single creation.
            String management = null;
            if ((this.isBulkMgmt) || ((isWorkflowExcution()) && (workFlowType.compareTo(0L) == 0))) {
                management = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_comp");
            } else {
                management = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.cre_single_comp");
            }
            TechAuditAPI.getInstance().auditComputerModification(this.loginId, management, this.userName, domainName, propList, this.fcNativeProperties.getModifyList(), this.fcNativeProperties.getWinNTAttributeList(), creationStatus, object_id, auditDataObj, rb);
            // Sets the final message. No CREATION_MESSAGE means plain success. A non-empty list
            // adds a joining phrase after any earlier text, then one piece per entry, with the
            // error code when it is non-zero. An empty list also means success. A string
            // CREATION_MESSAGE keeps the text built above.
            if (this.nativeStatusProps.get("CREATION_MESSAGE") == null) {
                statusMessage = rb.getString("admp.mgmt.comp_mgmt.cre_bulk_comp.statmsg.success_created_comp");
            } else if (this.nativeStatusProps.get("CREATION_MESSAGE") instanceof ArrayList) {
                ArrayList creationMsg = (ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE");
                if (creationMsg != null && !creationMsg.isEmpty()) {
                    if (!statusMessage.isEmpty()) {
                        statusMessage = statusMessage + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_but_follng_error_occured");
                    }
                    for (int i = 0; i < creationMsg.size(); i++) {
                        Hashtable creationMessage = (Hashtable) creationMsg.get(i);
                        String errorCode = (String) creationMessage.get("ERROR_CODE");
                        if (errorCode != null && !errorCode.equalsIgnoreCase("0")) {
                            statusMessage = statusMessage + rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code") + " - " + creationMessage.get("ERROR_CODE") + " : ";
                        }
                        statusMessage = statusMessage + rb.getString((String) creationMessage.get("ERROR_MESSAGE")) + creationMessage.get("NATIVE_ERROR_MESSAGE");
                    }
                } else {
                    statusMessage = rb.getString("admp.mgmt.comp_mgmt.cre_bulk_comp.statmsg.success_created_comp");
                }
            }
            // The delayed-task note is appended only when tasks exist and no error was flagged.
            if (delayedTaskDO != null && !delayedTaskDO.isEmpty() && !this.hasError) {
                statusMessage = statusMessage + rb.getString("admp.mgmt.delayed_task.audit_msg");
            }
            audit_info.put("error_msg", statusMessage);
            HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
            CommonUtil.getPersistence().update(auditDataObj);
            addDelayedTask(object_id, reportId);
            // Notifications and custom actions fire only for non-zero workflow types on single,
            // non-failed creations. The managed-by DN comes from userData when that field is
            // there, else from the client data, else it stays empty.
            if (workFlowType != 0 && !isBulkMgmt && this.nativeStatusProps.getProperty("CREATION_STATUS") != null && !this.nativeStatusProps.getProperty("CREATION_STATUS").equals("SEVERE")) {
                Integer userObjectId = 3;
                String manager = "";
                FcLayoutField field;
                if(userData.get(FcExecuteActionConstants.COMPUTER_CREATION_MANAGED_BY_FIELD_ID) != null){
                    field = userData.get(FcExecuteActionConstants.COMPUTER_CREATION_MANAGED_BY_FIELD_ID);
                }else{
                    field = fromClientData.get(FcExecuteActionConstants.COMPUTER_CREATION_MANAGED_BY_FIELD_ID);
                }
                if(field != null){
                    FcManager fcManager = (FcManager) field.getIComponent();
                    manager = (fcManager.getDn()!= null) ? fcManager.getDn() : "";
                }
                viewId =  FcExecuteActionConstants.BCPC_LAYOUT_VIEW_ID ;
                triggerNotifiation(audit_id, object_id, userName, manager, null, userObjectId, ReportsUtil.SINGLE_COMPUTER_CREATION_REPORT_ID, domainName, rb,objectOUList);
                triggerCustomAction(object_id, userName, manager, null, userObjectId, ReportsUtil.SINGLE_COMPUTER_CREATION_REPORT_ID, domainName, rb,objectOUList);
            }
            // For notify-enabled automations, the audit data is kept on the instance and merged
            // into earlier data when present.
            if (isWorkflowExcution()) {
                NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(wfRequestId);
                if (macro != null && AutomationUtil.isNotifyEnabledAutomation((Long) macro.getIds().get("automationId"))) {
                    if (auditDataObject != null) {
                        auditDataObject.merge(auditDataObj);
                    } else {
                        auditDataObject = auditDataObj;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return audit_id;
    }

    /**
     * A SEVERE status leaves the flag untouched, any other status sets it true, and a null
     * nativeStatusProps sets it false.
     */
    public void setIsCreationSuccess() {
        if (nativeStatusProps != null) {
            String creationStatus = this.nativeStatusProps.getProperty("CREATION_STATUS");
            if (creationStatus.equalsIgnoreCase("SEVERE")) {            
            } else {
                setIsCreationSuccess(true);
            }
        } else {
            setIsCreationSuccess(false);
        }
    }

   
    /**
     * Turns statusObject into status properties. Only the first of domain, escaped OU and computer
     * name that has an error message is inspected: a SEVERE severity returns at once with its
     * error list, and other errors are kept. Group errors follow, each native message suffixed
     * with the group name, for example "Access denied [Sales]". Any kept message gives WARNING;
     * none gives SUCCESS.
     */
    private Properties getBulkUserErrorMessage(String computerName) {
        Properties statusProps = new Properties();
        ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
        ArrayList<Hashtable> errorList = new ArrayList<>();
        //Get Error String from add computer
        String errorSeverity = null;
        // Shadows the field with an escaped form, which is the key used for container errors.
        String ouName = CommonUtil.escapeDN(this.ouName);
        if (statusObject.getErrorMessage(domainName, rb) != null) {
            errorList = statusObject.getErrorList(domainName);
            errorSeverity = statusObject.getSeverityLevel(domainName);
            if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.put("CREATION_MESSAGE", errorList);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                return statusProps;
            } //if severity is not severe then dont return
            else if (!errorList.isEmpty()) {
                for (Hashtable hashtable : errorList) {
                    messageList.add(hashtable);
                }
            }
        }
        else if (statusObject.getErrorMessage(ouName, rb) != null) {
            errorList = statusObject.getErrorList(ouName);
            errorSeverity = statusObject.getSeverityLevel(ouName);
            if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.put("CREATION_MESSAGE", errorList);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                return statusProps;
            } //if severity is not severe then dont return
            else if (!errorList.isEmpty()) {
                for (Hashtable hashtable : errorList) {
                    messageList.add(hashtable);
                }
            }
        }
        else if (statusObject.getErrorMessage(computerName, rb) != null) {
            errorList = statusObject.getErrorList(computerName);
            errorSeverity = statusObject.getSeverityLevel(computerName);
            if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.put("CREATION_MESSAGE", errorList);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                return statusProps;
            } //if severity is not severe then dont return
            else if (!errorList.isEmpty()) {
                for (Hashtable hashtable : errorList) {
                    messageList.add(hashtable);
                }
            }
        }
        ArrayList groupList = fcNativeProperties.getGroupList();

        for (Object object : groupList) {
            //Get Error String for each group membership
            if (statusObject.getErrorMessage(object, rb) != null) {
                errorList = statusObject.getErrorList(object);
                if (!errorList.isEmpty()) {
                    for (Hashtable hashtable : errorList) {
                        if (hashtable.get("NATIVE_ERROR_MESSAGE") != null) {
                            String nativeError = (String) hashtable.get("NATIVE_ERROR_MESSAGE");
                            String groupDisplayName = StrUtil.getNameFromDN(object.toString());
                            nativeError = nativeError + " [" + groupDisplayName + "]";
                            // The suffix is written into the same hashtable that statusObject
                            // returned.
                            hashtable.put("NATIVE_ERROR_MESSAGE", nativeError);
                        }
                        messageList.add(hashtable);
                    }
                }
            }

        } //end of adding computer group to member.
        String statusMessage = rb.getString("admp.mgmt.comp_mgmt.cre_bulk_comp.statmsg.success_created_comp");
        // BG_TASK_MSG is set for both WARNING and SUCCESS results.
        String bgTaskMsg = getSuccessMsgString();
        statusProps.setProperty("BG_TASK_MSG", bgTaskMsg);
        if (messageList.size() > 0) {
            statusProps.setProperty("CREATION_STATUS", "WARNING");
            statusProps.put("CREATION_MESSAGE", messageList);
            statusProps.setProperty("STATUS_MESSAGE", statusMessage);
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
        } else {
            statusProps.setProperty("CREATION_STATUS", "SUCCESS");
            // Bulk rows get the success text as a string CREATION_MESSAGE. Single results leave it
            // unset, and the audit reads that as plain success.
            if (this.isBulkMgmt) {
                statusProps.setProperty("CREATION_MESSAGE", statusMessage);
            }
            statusProps.setProperty("STATUS_MESSAGE", statusMessage);
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
        }

        return statusProps;
    }

    @Override
    public void setFieldValueList(Properties fieldValue) {
    }

    @Override
    public void setSingleUserErrorMessage(String appsResult) {
    }

    /**
     * Returns false whatever isBulkMgmt holds.
     */
    public boolean getIsBulkMgmt() {
        return false;
    }

    /**
     * Builds audit data only for workflow runs whose macro belongs to a notify-enabled automation,
     * and merges it into auditDataObject without persisting it here. Automation runs (type 1) use
     * the bulk report. The module label is computed once and reused while moduleUsed is non-empty.
     */
    public void updateAuditEntriesForAutoNotification() {
        Long audit_id = 0L;
        Long object_id = 0L;
        try {

            if (!isWorkflowExcution()) {
                return;
            }
            NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(wfRequestId);
            if (macro == null || !AutomationUtil.isNotifyEnabledAutomation((Long) macro.getIds().get("automationId"))) {
                return;
            }
            DataObject auditDataObj = (DataObject) CommonUtil.getPersistence().constructDataObject();
            Integer reportId = ReportsUtil.SINGLE_COMPUTER_CREATION_REPORT_ID;
            if ((this.isBulkMgmt && !isSUCWorkflowMode) || this.workFlowType == 1) {
                reportId = ReportsUtil.BULK_COMPUTER_CREATION_REPORT_ID;
            }
            if (this.moduleUsed == null || this.moduleUsed.isEmpty()) {
                if (this.workFlowType == 2) {
                    this.moduleUsed = rb.getString("admp.workflow.listrequest.request_mode.ssp_api_request");
                } else if (this.workFlowType == 3) {
                    this.moduleUsed = rb.getString("admp.workflow.listrequest.request_mode.rest_api_request");
                } else if (this.workFlowType == 1) {
                    this.moduleUsed = rb.getString("admp.auto.automation.heading.automation");
                } else if (this.workFlowType == 0) {
                    this.moduleUsed = rb.getString("admp.home.feature.heading.workflow");
                } else {
                    this.moduleUsed = "";
                }
            }
            audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, hostId, reportId, auditDataObj, rb, this.moduleUsed, requestId);
            object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objectIndexId, FcExecuteActionConstants.computerCreationTemplateCategoryId, userName, domainName, auditDataObj);
            if (auditDataObject != null) {
                auditDataObject.merge(auditDataObj);
            } else {
                auditDataObject = auditDataObj;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
     /**
      * Delegates CSV import to the shared creation flow with the computer template category and
      * its DP values, and returns that flow's status.
      */
     @Override
    public boolean importCSVDetailsForAutomation(Long objectCreationId, DataObject dataObj,  JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long loginId, AdventNetResourceBundle rb, String domainName,Long selectedLayoutId, boolean isTemplateHeaderAvailable, int templateHeaderIndex){
    
        boolean status = FcBulkExecuteFormFlow.addObjectDetailsForCreation(objectCreationId, null, dataObj, errorDetailsObj, headerVector, list, FcExecuteActionConstants.computerCreationTemplateCategoryId, loginId, rb, domainName,isTemplateHeaderAvailable, templateHeaderIndex, selectedLayoutId, false, FcLayoutUtil.getDPValues(FcExecuteActionConstants.computerCreationTemplateCategoryId, loginId, domainName, rb));
        return status;
    }
    public void setIsSUCWorkflowMode(boolean isSUCWorkflowMode) {
        this.isSUCWorkflowMode = isSUCWorkflowMode;
    }    

    @Override
    public java.util.Properties getNativeStatusProps() {
        return null;
    }

    /**
     * Replaces backslash, asterisk, both parentheses and NUL with a backslash and two hex digits,
     * and leaves every other character as it is. For example, a*b becomes a\2ab, and an empty
     * value stays empty.
     */
    private static String escapeLdapFilterValue(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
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
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Splits the custom fields into a local container that shadows the inherited field, converts
     * them to computer attribute entries, and fills fcNativeProperties. On an exception the list
     * is still returned; it is empty when the failure comes before the conversion.
     */
    private ArrayList<Hashtable> updateCustomAttributeProperties(FcFormDataContainer fromClientData){
            ArrayList<Hashtable> customListTemp = new ArrayList<>();
          try{
            FcFormDataContainer customFieldsContainer = new FcFormDataContainer();
            Properties prop = new Properties();
            prop.put("domainName", domainName);
            Properties ldapVsValueProps = FcComputerMgmtHandler.getInstance().getLdapVsValues(fromClientData, prop);
            customFieldsContainer.splitCustomFields(fromClientData);
            FcComputerMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
            FcComputerMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
            customListTemp = getCustomAttribsProperties(customFieldsContainer, false, ldapVsValueProps, "computer");
            addAttributeToNativeProps(fromClientData, fcNativeProperties, ldapVsValueProps);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return customListTemp;
    }   
}
