package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcGroupMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * This class is used for single Group Creation.
 */
public class FcGroupCreationListener extends FcADMgmtListener {

    /**
     * Shared by all instances. Within this class it is written only by TriggerPostOperation, for
     * the line logged before the orchestration trigger starts.
     */
    static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
    /**
     * Set by createGroup from the "name" property and by preMgmtActions from "userName". The
     * status builders, the audit and the post-operation thread all read it afterwards.
     */
    String groupName = null;
    String groupType = null;
    /**
     * Starts as the container given on the form and is replaced by the resolved container when one
     * is found. The DN, the modify calls, the audit entry and the post-operation thread all use
     * the final value.
     */
    String ouName = null;
    /**
     * Same-domain groups the new group joins. It is passed to addGroup, and each entry is used as
     * a key when the status builders collect membership errors, so it must be non-null before they
     * run.
     */
    ArrayList groupList = null;
    ArrayList membersList = null;
    /**
     * Status record of the current object. CREATION_STATUS holds SUCCESS, WARNING or SEVERE.
     * CREATION_MESSAGE is a String in bulk mode but an ArrayList of Hashtables with ERROR_MESSAGE
     * (and optionally ERROR_CODE and NATIVE_ERROR_MESSAGE) in single mode. CREATION_IMAGE,
     * CREATION_MESSAGE_STYLE, STATUS_MESSAGE, ERROR_CODE and BG_TASK_MSG may also be present.
     */
    Properties nativeStatusProps = new Properties();
    /**
     * Filled by updateAuditEntries with the domain, name, attribute lists and group lists. reInit
     * does not replace it, so each key keeps its last written value from one object to the next.
     */
    Hashtable auditLogProps = new Hashtable();
    /**
     * Custom-attribute entries produced by updateCustomAttributeProperties. createGroup writes
     * them with a separate modify after the create, and updateAuditEntries copies each one into
     * the audited list, so it must be set before auditing.
     */
    ArrayList<Hashtable> customList;
    /**
     * Text returned by the custom script. It stays empty when no script ran and is handed to the
     * response page by setStatusMsgForResponse.
     */
    String customScriptResult = "";

    /**
     * defaultGroupRID and objectType are inherited. objectType "group" is passed to
     * HDTAuditUtil.fillAuditObjDetails when the audit object row is written.
     */
    public FcGroupCreationListener() {
        defaultGroupRID = "";
        objectType = "group";
    }

    /**
     * Resets per-object state so one instance can be used for the next row.
     */
    @Override
    public void reInit() {
        super.reInit();
        // A fresh Properties object keeps a previous row's messages out of this row. Single-mode
        // helpers append to whatever list CREATION_MESSAGE already holds.
        nativeStatusProps = new Properties();
        // rusMessage holds the mail-enable failure text that the audit appends to the status
        // message, so it must be cleared between rows.
        rusMessage = "";
    }

    /**
     * The extra executeLayoutForm argument is not used. The call goes to the eight-argument
     * overload below.
     */
    @Override
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm) {
        doAction( creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId);
    }

    /**
     * Copies the call's context into fields, creates the group, then empties the container cache.
     */
    @Override
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
        // Every field assigned here is read by createGroup or by the helpers it calls, so the
        // assignments must come first. The adData argument is not stored.
        this.creationId = creationId;
        this.domainName = domainName;
        this.executeLayout = executeLayout;
        this.fromClientData = fromClientData;
        this.userData = userData;
        this.fcIamApps = fcIamApps;
        this.loginId = loginId;
        // createGroup catches its own exceptions and leaves its outcome in nativeStatusProps.
        // Callers read the status from there and do not get it from a return value or a throw.
        createGroup();
        clearIdentifiedOUs();
    }

    /**
     * Returns the custom-attribute entries for the separate modify and also fills
     * fcNativeProperties. On failure it returns an empty list.
     */
    private ArrayList<Hashtable> updateCustomAttributeProperties(FcFormDataContainer fromClientData) {
        ArrayList<Hashtable> customListTemp = new ArrayList<>();
        try {
            FcFormDataContainer customFieldsContainer = new FcFormDataContainer();
            Properties prop = new Properties();
            prop.put("domainName", domainName);
            // The LDAP name to value map is built from the full form before the custom fields are
            // split off. The same map then feeds both getCustomAttribsProperties and
            // addAttributeToNativeProps.
            Properties ldapVsValueProps = FcGroupMgmtHandler.getInstance().getLdapVsValues(fromClientData, prop);
            // Custom fields are copied into their own container and resolved in the same two steps
            // as the main form, so their entries carry attribute names and values.
            customFieldsContainer.splitCustomFields(fromClientData);
            FcGroupMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
            FcGroupMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
            customListTemp = getCustomAttribsProperties(customFieldsContainer, false, ldapVsValueProps, "group");
            // This call fills fcNativeProperties from the whole form. createGroup reads
            // fcNativeProperties.getProps() right after this method returns, so an exception here
            // leaves those properties as far as they were filled.
            addAttributeToNativeProps(fromClientData, ldapVsValueProps);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return customListTemp;
    }

    /**
     * Steps run in a fixed order: attribute mapping, the duplicate check, container resolution,
     * authorization, the name check, escaping, mail detection, the license check, splitting the
     * attribute list, delayed tasks, the create call, the status, then follow-ups. Each early
     * failure returns after writing nativeStatusProps. Any exception ends in the catch block,
     * which marks the row SEVERE.
     */
    public void createGroup() {
        try {
            mgmtLog.log(Level.INFO, " FcGroupCreation Started ");
            this.setSourceAction("admp.mgmt.user_mgmt.cre_single_user.mgmtname.group_creation");
            // The handler resolves the same form container in stages: table names, then the
            // field-to-attribute data, attributes, action ids and default component ids, and
            // finally the values. Values are resolved only after every earlier stage has run.
            FcGroupMgmtHandler.getInstance().updateFieldsTableName(fromClientData);
            FcGroupMgmtHandler.getInstance().initDataObjForFieldsToAttributes();
            FcGroupMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
            FcGroupMgmtHandler.getInstance().updateFieldsActionId(fromClientData);
            FcGroupMgmtHandler.getInstance().updateDefaultComponentId(fromClientData);
            FcGroupMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
            customList = updateCustomAttributeProperties(fromClientData);
            // Read only after updateCustomAttributeProperties, because that call is what fills
            // fcNativeProperties through getProperties.
            Properties props = fcNativeProperties.getProps();
            groupName = props.getProperty("name");
            ouName = props.getProperty("OUName");
            // Set while attributes are gathered when a duplicate value is found. Nothing is
            // created, and the message names the duplicated attribute.
            if (stopExecution) {
                // Both modes get the same status, image and style. Single mode appends a message
                // entry to the list, while bulk mode stores the formatted text as the message
                // string.
                nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                if (!isBulkMgmt) {
                    setSingleGroupErrorMessage(MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.duplication_occurred_group"), duplicatedAttribute));
                    return;
                } else {
                    nativeStatusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.duplication_occurred_group"), duplicatedAttribute));
                    return;
                }
            }
            // The container is optional here. When it is null no lookup is done, and the null
            // ouName goes on to the authorization check.
            if (ouName != null) {
                // In bulk mode, a non-empty common container overrides the per-row container.
                if (isBulkMgmt) {
                    if (commonContainerName != null && !commonContainerName.equals("")) {
                        ouName = commonContainerName;
                    }
                }
                String processedOUName = null;

                // use identifiedOUs hashmap to avoid address OUs repeatedly
                String lowerCaseOuName = ouName.toLowerCase();

                // Containers are cached by lower-case name for the whole run, so
                // checkAndCreateParent is called at most once per container. A null result is
                // cached too; in that case the name given is kept.
                if (!identifiedOUs.containsKey(lowerCaseOuName)) {
                    // The result replaces ouName only when it is not null. For example,
                    // "OU=Sales,DC=ex,DC=com" and "ou=sales,dc=ex,dc=com" share one cache key, so
                    // only the first of them triggers this call.
                    processedOUName = MgmtUtil.checkAndCreateParent(domainName, ouName, loginId);

                    identifiedOUs.put(lowerCaseOuName, processedOUName);
                }

                // Reading back from the cache covers both a fresh lookup and one made for an
                // earlier row.
                processedOUName = identifiedOUs.get(lowerCaseOuName);

                if (processedOUName != null) {
                    ouName = processedOUName;
                }
            }
            // Both lists come from the attributes gathered above. groupList goes to addGroup,
            // while the other-domain groups are joined later from their own domains.
            groupList = fcNativeProperties.getGroupList();
            otherDomainGroupList = fcNativeProperties.getOtherDomainGroupList();
            // Starts as FALSE, and each branch below overwrites it, so a failed check leaves the
            // row unauthorized.
            Boolean ouAuthorised = Boolean.FALSE;
            // Workflow runs check the container against the delegated list of the stored
            // authorization, or the login's own rights if there is none. Direct runs check the
            // container-selection action for this login.
            if (isWorkflowExcution()) {
                if (authObject != null) {
                    // The allowed containers come from the stored authorization for this domain,
                    // and the resolved container is matched against them.
                    ArrayList delegatedOUList = ClientAuthorizationUtil.getAuthorizedOUList(authObject, domainName);
                    ouAuthorised = HelpdeskUtil.isAuthorizedOU(delegatedOUList, ouName);

                } else {
                    ouAuthorised = HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName);
                }
            } else {
                // The action id ties the check to the container-selection action of group creation
                // for this login.
                ouAuthorised = HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName, FcExecuteActionConstants.groupCreationSelectContainerActionId, authObject);
            }
            if (!ouAuthorised) {
                // An authorization failure sets STATUS_MESSAGE in both modes, with the container
                // name filled into the message. Only bulk mode also writes CREATION_MESSAGE as a
                // string.
                nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), ouName));
                if (isBulkMgmt) {
                    nativeStatusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), ouName));
                    return;
                }
                setSingleGroupErrorMessage(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), ouName));
                return;
            }
            // Checked only after the container authorization. A missing name fails the row with a
            // generic error.
            if (groupName == null) {
                nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                if (isBulkMgmt) {
                    nativeStatusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occurred"));
                    return;
                }
                setSingleGroupErrorMessage(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occurred"));
                return;
            }

            // escapedGroupName is used for addGroup, the DN and the status lookups. The unescaped
            // groupName goes into the LDAP search filter, escaped there another way, and into the
            // audit.
            String escapedGroupName = CommonUtil.escapeString(groupName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
            // For example, name "Sales" in container "OU=Groups,DC=ex,DC=com" gives
            // "CN=Sales,OU=Groups,DC=ex,DC=com".
            String distinguishedName = "CN=" + escapedGroupName + "," + ouName;            //No I18N
            String adminGroup = null;
            String mailAlias = null;
            boolean isMailEnabled = false;
            Boolean isPowerShellEnabled = false;
            if (props.get("adminGroup") != null || props.get("adminGroup") != "") {
                adminGroup = props.getProperty("adminGroup");
            }
            if (props.get("mailAlias") != null) {
                mailAlias = props.getProperty("mailAlias");
            }
            // The group counts as mail-enabled only when both an admin group and a mail alias are
            // present. checkExchangeGroup2007 then decides whether the createDistributionGroup2007
            // path runs after the create.
            if (adminGroup != null && mailAlias != null) {
                isMailEnabled = true;
                isPowerShellEnabled = ExchangeUtil.checkExchangeGroup2007(adminGroup);
            }

            // When the license is exceeded, the row is reported as WARNING rather than SEVERE, and
            // nothing is created.
            boolean isLicenseExceeded = CommonUtil.isLicenseExceeded("groupMgmt");
            // This check comes after the authorization and name checks, so those failures are
            // reported ahead of the license warning.
            if (isLicenseExceeded) {
                nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
                if (isBulkMgmt) {
                    nativeStatusProps.setProperty("CREATION_MESSAGE", rb.getString("client.contacts.CSVContactListener.could_not_update_more_than_100_objects_license_level_exceeded"));
                } else {
                    setSingleGroupErrorMessage(rb.getString("client.contacts.CSVContactListener.could_not_update_more_than_100_objects_license_level_exceeded"));
                }
                nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
                return;
            }

            // Stays empty unless the mail-enabled split below finds an empty proxyAddresses entry.
            // The proxy block further down checks isEmpty before reusing it.
            Hashtable proxyTable = new Hashtable();
            // For mail-enabled groups, the create uses only the non-Exchange attributes. The rest
            // of propList is applied later by an LDAP modify, after the mailbox-side setup.
            if (isMailEnabled) {
                ArrayList nonExchAttrList = new ArrayList();
                nonExchAttrList.add("groupType");                 // No i18n
                nonExchAttrList.add("name");                      // No i18n
                nonExchAttrList.add("sAMAccountName");            // No i18n
                nonExchAttrList.add("cn");                        // No i18n
                nonExchAttrList.add("name");                      // No i18n
                ArrayList<Hashtable> propList = fcNativeProperties.getPropList();
                // This is the list object held by fcNativeProperties and it is appended in place.
                // It is what addGroup receives when the group is mail-enabled.
                ArrayList<Hashtable> nonExchPropList = fcNativeProperties.getNonExchAttributeList();
                int propCount = propList.size();
                // Entries named in nonExchAttrList are copied to the create list and also stay in
                // propList. proxyAddresses is moved out of propList unless msExch policies are
                // excluded. Example: propList [groupType, proxyAddresses, mail] ends as nonExch
                // [groupType, proxyAddresses] and propList [groupType, mail].
                for (int ind1 = 0; ind1 < propCount; ind1++) {
                    String ldapName = (String) propList.get(ind1).get("ATTRIB_LDAP_NAME");         //No I18N
                    if (nonExchAttrList.contains(ldapName)) {
                        nonExchPropList.add(propList.get(ind1));
                    } else if (!msExchPoliciesExcluded && ldapName.equalsIgnoreCase("proxyAddresses")) {
                        // A non-String value, such as a multi-valued list, skips the empty check
                        // and is moved to the create list. An empty String entry is only cloned
                        // and itself stays in propList.
                        Object obj = propList.get(ind1).get("ATTRIB_VALUE");
                        if (obj instanceof String) {
                            String attrValue = (String) obj;
                            if (attrValue.isEmpty()) {
                                // An empty proxyAddresses entry is not sent. It is kept as a
                                // template and later filled with the proxy addresses that were
                                // taken away (see the removedProxyAddresses block).
                                proxyTable = (Hashtable) propList.get(ind1).clone();
                                continue;
                            }
                        }
                        nonExchPropList.add(propList.get(ind1));
                        // The element is removed in place, so the count and the index are both
                        // stepped back. Without this, the element that moves into this slot would
                        // be skipped and the loop would read past the new end.
                        propList.remove(ind1);
                        propCount--;
                        ind1--;
                    }
                }
            }
            // These lists are logged as they stand after the split and before processDelayTasks
            // runs.
            mgmtLog.log(Level.INFO, " Group Creation : domainName " + domainName); // No I18N
            mgmtLog.log(Level.INFO, " LoginId  " + loginId);                       // No I18N
            mgmtLog.log(Level.INFO, " OU Name :" + ouName);                        // No I18N
            mgmtLog.log(Level.INFO, " User Name :" + groupName);                   // No I18N
            mgmtLog.log(Level.INFO, " getPropsList " + fcNativeProperties.getPropList()); // No I18N
            mgmtLog.log(Level.INFO, " nonExchPropList " + fcNativeProperties.getNonExchAttributeList()); // No I18N
            mgmtLog.log(Level.INFO, " modifyList " + fcNativeProperties.getModifyList()); // No I18N
            mgmtLog.log(Level.INFO, " GroupsList " + groupList);                   // No I18N
            mgmtLog.log(Level.INFO, " OtherDomGroupsList " + otherDomainGroupList.toString()); // No I18N
            mgmtLog.log(Level.INFO, " crossForestMembersList " + crossForestMembersList); // No I18N
            mgmtLog.log(Level.INFO, " customList " + customList); // No I18N

            // Delayed tasks are handled before the create call so that what addGroup receives is
            // already adjusted.
            processDelayTasks(fcNativeProperties);

            if (isMailEnabled) {
                // Mail-enabled groups are created with the reduced list, and other groups with the
                // full propList. groupList is passed in both cases.
                statusObject = ADHandler.addGroup(domainName, loginId, ouName, escapedGroupName,
                        fcNativeProperties.getNonExchAttributeList(), groupList);
            } else {
                statusObject = ADHandler.addGroup(domainName, loginId, ouName, escapedGroupName,
                        fcNativeProperties.getPropList(), groupList);
            }
            // nativeStatusProps is replaced wholesale here. The builders read the fields
            // groupName, ouName, groupList and domainName, so those must hold this row's values.
            if (isBulkMgmt) {
                nativeStatusProps = getBulkGroupErrorMessage(statusObject, escapedGroupName);

            } else {
                nativeStatusProps = getSingleGroupErrorMessage(statusObject, escapedGroupName);
            }
            // From here on, SEVERE means the group was not created. Every follow-up step (custom
            // attributes, cross-domain membership, Exchange, manager rights, proxy and
            // prevent-deletion) is skipped for it.
            String CREATION_STATUS = nativeStatusProps.getProperty("CREATION_STATUS");
            // For a group named "Sales", the filter built next is
            // "(&(objectClass=group)(objectCategory=Group)(name=Sales))".
            String searchName = CommonUtil.escapeSpecialCharacters(groupName);
            // Finds the new group by its name, with special characters escaped for the LDAP
            // filter, for the later modify calls.
            String searchString = "(&(objectClass=group)(objectCategory=Group)(name=" + searchName + "))";
            // CREATION_STATUS is a local copy taken once. Later changes to nativeStatusProps, such
            // as the proxy downgrade to WARNING, do not affect these checks or the custom-script
            // check.
            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {

                // Custom attributes are written by a separate modify after the create, and their
                // errors are merged into the status.
                if (!customList.isEmpty()) {
                    // The group is found by searchString under the resolved container, and only
                    // the customList entries are written.
                    NativeError modifyCustomPropError = ADHandler.searchAndModifyGroup(domainName, loginId, ouName, searchString, null, customList, null, false);
                    if (!isBulkMgmt) {
                        // The shared user-creation handler merges modify errors into
                        // nativeStatusProps in the form each mode uses.
                        AddUserErrorHandler.setSingleUserCustomAttributesError(rb, nativeStatusProps, modifyCustomPropError, searchString);
                    } else {
                        AddUserErrorHandler.setBulkUserCustomAttributesError(rb, nativeStatusProps, modifyCustomPropError, searchString);
                    }
                }
            } else {
                // hasError is read later in updateAuditEntries, where it stops the delayed-task
                // note from being added.
                hasError = Boolean.TRUE;
            }

            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {

                // Membership in groups of other domains is added from the other domain's side,
                // using the new group's DN.
                if (!otherDomainGroupList.isEmpty()) // group membership added as 'member' to other domain group.
                {

                    // Errors come back as text in a StringBuilder, and an empty builder means
                    // every other-domain membership was added.
                    StringBuilder otherDomainGroupError = addToCrossDomainGroups(domainName, distinguishedName);
                    if (otherDomainGroupError.length() > 0)
                    {
                        mgmtLog.log(Level.INFO, "other dom grp length > 0: " + otherDomainGroupError.toString()); //No I18N
                        String otherDomainGroupErrorStr = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.err_msg_other_domain_groups_str"), otherDomainGroupError.toString());

                        // Only bulk mode appends the formatted text to the message string.
                        if (isBulkMgmt) {
                            nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + otherDomainGroupErrorStr);
                        }
                    }
                }
                setGroupErrorMessage();
            }

            // sendAs is applied whatever the creation status is.
            if (props.get("sendAs") != null) {
                Hashtable sendAsResultHash = new Hashtable();
                String sendAsErrorMsg = "";
                // props holds the SIDs as an ArrayList. They are applied with "add" to the DN
                // built from the resolved container.
                ArrayList sendAsSidList = (ArrayList) props.get("sendAs");
                sendAsResultHash = this.updateSendAsAttribute(sendAsSidList, distinguishedName, "add");
                // getErrorStringForSendAs turns the result table into one string. A blank result
                // means no error, and in bulk mode the string is looked up through rb.getString
                // before it is appended.
                sendAsErrorMsg = getErrorStringForSendAs(sendAsResultHash, sendAsErrorMsg);
                if (sendAsErrorMsg.trim().length() > 0) {
                    if (!isBulkMgmt) {
                        setSingleUserErrorMessage(sendAsErrorMsg);
                    } else {
                        nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(sendAsErrorMsg));
                    }
                }
            }

            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                // The DN is rebuilt from the escaped name and the resolved container.
                distinguishedName = "CN=" + escapedGroupName + "," + ouName;            //No I18N
                // The false flag is passed through as given. Cross-forest members are added only
                // after the group exists.
                if (!crossForestMembersList.isEmpty()) {
                    this.addCrossForestMembers(distinguishedName, nativeStatusProps, false);
                }

                if (isMailEnabled)
                {
                    // This is the remainder left by the split above, so the modify below sends
                    // only what the create left out, plus the entries that stayed in both lists.
                    ArrayList<Hashtable> propList = fcNativeProperties.getPropList();
                    if (isPowerShellEnabled) {
                        // Counts how many of mailNickname, msExchRequireAuthToSendTo and
                        // msExchHideFromAddressLists are present. Those are set through the
                        // Exchange call here and are removed from propList before the LDAP modify
                        // below.
                        int countOfAttributeToBeRemove = 0;
                        // "false" is the default for both settings. They switch to "true" only
                        // when props holds "true", ignoring case.
                        String hideFromAddrList = "false";
                        String reqSenderAuthentication = "false";
                        // msExchHideFromAddressLists & msExchRequireAuthToSendTo are set separately for exchange 2007+
                        if (props.get("msExchHideFromAddressLists") != null && props.getProperty("msExchHideFromAddressLists").equalsIgnoreCase("true")) {
                            hideFromAddrList = "true";
                            countOfAttributeToBeRemove++;
                        }
                        if (props.get("msExchRequireAuthToSendTo") != null && props.getProperty("msExchRequireAuthToSendTo").equalsIgnoreCase("true")) {
                            reqSenderAuthentication = "true";
                            countOfAttributeToBeRemove++;
                        }
                        // A mail alias adds one to the count because the mailNickname entry is
                        // among those removed below.
                        if (props.get("mailAlias") != null) {
                            countOfAttributeToBeRemove++;
                        }
                        // The server details found for the admin group are reused for every
                        // attribute call that follows.
                        Properties exchangeServerDetails = ExchangeUtil.getExchangeServerDetailsForAdminGroup(domainName, adminGroup, loginId);
                        String createDistGroupErr = ADHandler.createDistributionGroup2007(domainName, loginId, distinguishedName, mailAlias, exchangeServerDetails);
                        // A non-empty string is the resource key of the error. On failure, the
                        // mail attribute is queued on propList so that the LDAP modify below still
                        // sets it, unless msExch policies are excluded.
                        if (createDistGroupErr.trim().length() > 0) {
                            // rusMessage is shown on the response page and appended to the audited
                            // status message.
                            rusMessage = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_group.statmsg.mail_enabled"), rb.getString(createDistGroupErr)) + rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");

                            if (props.getProperty("mailAttribtueValue") != null && !msExchPoliciesExcluded) {
                                Hashtable mailAttrHash = new Hashtable();
                                mailAttrHash.put("ATTRIB_VALUE", (String) props.get("mailAttribtueValue"));               //No I18N
                                mailAttrHash.put("ATTRIB_COLUMN_NAME", "EMAIL_ADDRESS");                                  //No I18N
                                mailAttrHash.put("ATTRIB_LDAP_NAME", "mail");                                             //No I18N
                                // These keys give the added entry the same shape as the other
                                // propList entries that the modify consumes.
                                mailAttrHash.put("ATTRIB_DATA_TYPE", 1);                                                  //No I18N
                                mailAttrHash.put("DATA_HANDLER_TYPE", 3L);                                               //No I18N
                                mailAttrHash.put("ATTRIB_VALUE_COUNT", 1L);                                              //No I18N
                                // The control code is 2 when a mail value is given and 1 when it
                                // is empty.
                                mailAttrHash.put("DW_CONTROL_CODE", ((String) props.get("mailAttribtueValue")).length() > 0 ? 2L : 1L);
                                fcNativeProperties.getPropList().add(mailAttrHash);
                            }
                        } else // mail alias added
                        {
                            // The hide setting is sent only when it was requested. Its error
                            // handling matches the authentication call below.
                            if (hideFromAddrList.equalsIgnoreCase("true")) {
                                String hideFromAddrListErr = ADHandler.setExchangeAttribute(domainName, loginId, distinguishedName, "group", "true", exchangeServerDetails, "msExchHideFromAddressLists");
                                if (hideFromAddrListErr.trim().length() > 0 && isBulkMgmt) {
                                    nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(hideFromAddrListErr));
                                    nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
                                } else if (hideFromAddrListErr.trim().length() > 0) {
                                    // Single mode keeps messages as a list, so a new list is
                                    // created when none exists yet, and the entry is appended.
                                    ArrayList<Hashtable> messageList = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
                                    if (messageList == null) {
                                        messageList = new ArrayList<>();
                                    }
                                    Hashtable errorHash = new Hashtable();
                                    errorHash.put("ERROR_MESSAGE", hideFromAddrListErr);
                                    messageList.add(errorHash);
                                    nativeStatusProps.put("CREATION_MESSAGE", messageList);
                                    nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
                                }
                            }
                            // Always sent, with "false" when not requested, so the attribute is
                            // set explicitly on the new group.
                            String requireSenderAuthentication = ADHandler.setExchangeAttribute(domainName, loginId, distinguishedName, "group", reqSenderAuthentication, exchangeServerDetails, "msExchRequireAuthToSendTo");
                            if (requireSenderAuthentication.trim().length() > 0 && isBulkMgmt) {
                                nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(requireSenderAuthentication));
                                nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
                            } else if (requireSenderAuthentication.trim().length() > 0) {
                                ArrayList<Hashtable> messageList = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
                                if (messageList == null) {
                                    messageList = new ArrayList<>();
                                }
                                Hashtable errorHash = new Hashtable();
                                errorHash.put("ERROR_MESSAGE", requireSenderAuthentication);
                                messageList.add(errorHash);
                                nativeStatusProps.put("CREATION_MESSAGE", messageList);
                                nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
                            }

                        }
                        // Example with a count of 2 and propList [name, mailNickname, groupType,
                        // msExchHideFromAddressLists]: index 0 is kept, index 1 is removed (count
                        // 1), groupType moves into index 1 and is kept, then index 2 is removed
                        // (count 0). The count must not exceed the matching entries, or get runs
                        // past the end and the outer catch marks the row SEVERE.
                        int propIndex = 0;
                        // Removes exactly the counted entries. The index moves forward only when
                        // nothing was removed, because a removal shifts the next entry into the
                        // same slot.
                        while (countOfAttributeToBeRemove > 0) {
                            Hashtable hash = propList.get(propIndex);
                            // drop the attributes already handled above before the LDAP modify
                            if ((((String) hash.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("mailNickname"))                    //No I18N
                                    || ((String) hash.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("msExchRequireAuthToSendTo") //No I18N
                                    || ((String) hash.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("msExchHideFromAddressLists")) { //No I18N
                                propList.remove(propIndex);
                                countOfAttributeToBeRemove--;
                            } else {
                                propIndex++;
                            }
                        }
                    }
                    // This runs for every mail-enabled group. When isPowerShellEnabled is false,
                    // nothing was removed, and the whole remainder goes through this LDAP modify.
                    NativeError modifyExchPropError = ADHandler.searchAndModifyGroup(domainName, loginId, ouName, searchString, null, propList, null, false);

                    // Modify errors are keyed by searchString. Each mode appends them to its own
                    // message form without changing CREATION_STATUS.
                    if (isBulkMgmt) {
                        setBulkGroupErrorMessage(modifyExchPropError, searchString);
                    } else {
                        setSingleGroupErrorMessage(modifyExchPropError, searchString);
                    }
                    // Handled entries are added back after the modify so that the audit lists
                    // them. They go in as plain name/value pairs.
                    if (props.get("msExchHideFromAddressLists") != null) {
                        // Properties extends Hashtable, so these audit entries fit in the
                        // ArrayList<Hashtable>.
                        Properties grpHideFromAddrList = new Properties();
                        grpHideFromAddrList.put("ATTRIB_LDAP_NAME", "msExchHideFromAddressLists");    //No I18N
                        grpHideFromAddrList.put("ATTRIB_VALUE", (String) props.get("msExchHideFromAddressLists"));    //No I18N
                        propList.add(grpHideFromAddrList);
                    }
                    if (props.get("msExchRequireAuthToSendTo") != null) {
                        Properties grpReqSenderAuthentication = new Properties();
                        grpReqSenderAuthentication.put("ATTRIB_LDAP_NAME", "msExchRequireAuthToSendTo");  //No I18N
                        grpReqSenderAuthentication.put("ATTRIB_VALUE", (String) props.get("msExchRequireAuthToSendTo"));   //No I18N
                        propList.add(grpReqSenderAuthentication);
                    }
                    if (props.get("mailAlias") != null) {
                        Properties auditmailAlias = new Properties();
                        auditmailAlias.put("ATTRIB_LDAP_NAME", "mailNickname");    //No I18N
                        auditmailAlias.put("ATTRIB_VALUE", (String) props.get("mailAlias"));   //No I18N
                        propList.add(auditmailAlias);
                    }
                }
                // The flag is compared as a string, ignoring case. A missing key gives null, and
                // the comparison then fails.
                String managerCanUpdate = (String) props.get("managerCanUpdate");                //No I18N
                // Only when "true": the manager's SID gets one allow entry on the new group
                // through delegateTemplate. An empty SID skips it.
                if ("true".equalsIgnoreCase(managerCanUpdate)) //No I18N
                {
                    String managerDN = (String) props.get("manager");                   //No I18N
                    if (managerDN != null) {
                        ArrayList everyOneTrusteeList = new ArrayList();
                        // The SID is looked up in the domain taken from the manager's own DN, so a
                        // manager in another domain is resolved there.
                        String managerSid = UserMgmtUtil.getSIDFromDN(DomainUtil.getDomainNamefromDN(managerDN), managerDN);
                        if (!managerSid.isEmpty()) {
                            everyOneTrusteeList.add(managerSid);
                            ArrayList aceList = new ArrayList();
                            Hashtable aceHash = new Hashtable();
                            // The access mask, permission GUID, inherit flag, ACE id, type and
                            // "add" operation are fixed values passed as one entry. The trustee
                            // list holds only the manager's SID.
                            aceHash.put("ACCESS_MASK", 32L);                //No I18N
                            aceHash.put("PERMISSION_GUID", "{BF9679C0-0DE6-11D0-A285-00AA003049E2}"); //No I18N
                            aceHash.put("INHERIT_TYPE_FLAG", new Long(0L));  //No I18N
                            aceHash.put("ACE_ID", new Long(1L));              //No I18N
                            aceHash.put("ACE_TYPE", 5L);                    // no i18    
                            aceHash.put("operation", "add");               //No I18N
                            aceList.add(aceHash);
                            // The entry is applied to the new group's DN, rebuilt above from the
                            // escaped name and the resolved container.
                            ADHandler.delegateTemplate(domainName, loginId, aceList, everyOneTrusteeList, distinguishedName);
                        }
                    }
                }
            }

            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                // Proxy addresses removed from the request because they already belong to other
                // users. Each one is listed in the message, duplicates are added to the template
                // once, and the row is downgraded to WARNING.
                if (removedProxyAddresses.size() > 0) {
                    // proxyList keeps each address once, while proxyError gets one part per entry.
                    // Example: the same address held by two users gives one list element and two
                    // message parts joined by ", ".
                    ArrayList<String> proxyList = new ArrayList<>();
                    StringBuilder proxyError = new StringBuilder();
                    for (int index = 0; index < removedProxyAddresses.size(); index++) {
                        Hashtable hash = removedProxyAddresses.get(index);
                        if (index > 0) {
                            proxyError.append(", ");
                        }

                        String proxyAddress = (String) hash.get("PROXY_ADDRESS");

                        if (!proxyList.contains(proxyAddress)) {
                            proxyList.add(proxyAddress);
                        }

                        String assignedUserName = (String) hash.get("USER_NAME");
                        proxyError.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_proxy_already_exist_for_the_user"), proxyAddress, assignedUserName));
                    }

                    // The values go back only if an empty proxyAddresses template was captured
                    // earlier.
                    if (!proxyList.isEmpty() && !proxyTable.isEmpty()) {
                        // The template's empty value is replaced by the list and the entry is
                        // appended to propList. createGroup sends no further modify with propList,
                        // so the entry reaches the audited list.
                        proxyTable.put("ATTRIB_VALUE", proxyList);
                        fcNativeProperties.getPropList().add(proxyTable);
                    }

                    String proxyErrorString = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.error_str.error_removed_proxy_addresses"), proxyError.toString());
                    if (isBulkMgmt) {
                        nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + proxyErrorString);
                    } else {
                        Hashtable errorHash = new Hashtable();
                        errorHash.put("ERROR_MESSAGE", proxyErrorString);
                        // The native part is "." because the audit builder appends
                        // NATIVE_ERROR_MESSAGE after each error's text.
                        errorHash.put("NATIVE_ERROR_MESSAGE", ".");

                        if (nativeStatusProps.get("CREATION_MESSAGE") == null) {
                            ArrayList<Hashtable> errorList = new ArrayList<>();
                            errorList.add(errorHash);
                            nativeStatusProps.put("CREATION_MESSAGE", errorList);
                        } else {
                            ((ArrayList) nativeStatusProps.get("CREATION_MESSAGE")).add(errorHash);
                        }
                    }

                    // Only nativeStatusProps is downgraded. The local CREATION_STATUS keeps its
                    // value, so prevent-deletion and the custom-script check still see the earlier
                    // status.
                    nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
                    nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
                    nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                }
            }

            // Entries added from here on go into the same list that fcNativeProperties returns,
            // and updateAuditEntries reads that list later.
            ArrayList<Hashtable> propList = fcNativeProperties.getPropList();
            // The attribute is audited whenever it is given. Protection itself, and the parent
            // update when the container is not the domain root, apply only for "true".
            if (!CREATION_STATUS.equals("SEVERE") && props.get("preventDeletion") != null) {                    //No I18N
                String preventDeletion = (String) props.get("preventDeletion");               //No I18N
                if (preventDeletion.equalsIgnoreCase("true")) {                               //No I18N
                    // Protection is added on the new group's DN.
                    updatePreventDeletion(distinguishedName, "add");                //No I18N
                    // The comparison with the domain's default naming context ignores case. Only a
                    // container below the root gets updateParent.
                    String defaultNamingcontext = DomainUtil.getDefaultNamingContext(domainName);
                    if (!ouName.equalsIgnoreCase(defaultNamingcontext)) {
                        updateParent(ouName);
                    }
                }
                Properties grpList = new Properties();
                grpList.put("ATTRIB_LDAP_NAME", "preventDeletion");  //No I18N
                grpList.put("ATTRIB_VALUE", (String) props.get("preventDeletion"));       //No I18N
                propList.add(grpList);
            }
            Properties customScriptProps = (Properties) props.get("customScriptDetails");
            if (customScriptProps != null) {
                // The value is unboxed straight from the map, so IGNORE_WARNING must hold a
                // Boolean.
                boolean ignoreWarning = (Boolean) customScriptProps.get("IGNORE_WARNING");
                // Runs the custom script only on SUCCESS, or on WARNING when IGNORE_WARNING is
                // set. IGNORE_WARNING must be present, or unboxing fails.
                if (CREATION_STATUS.equalsIgnoreCase("SUCCESS") || (ignoreWarning && CREATION_STATUS.equalsIgnoreCase("WARNING"))) {
                    // The unescaped group name is passed as OBJECT_NAME before the script runs.
                    customScriptProps.put("OBJECT_NAME", groupName); //No I18N
                    customScriptResult = customScriptExecution(customScriptProps);
                    // In bulk mode a non-empty result is appended to the message string. In single
                    // mode it reaches the page through customScriptResult.
                    if (isBulkMgmt && customScriptResult != null && !customScriptResult.equals("")) {
                        nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + customScriptResult);
                    }
                }
            }
            // Fields the login was not allowed to set are reported in either mode.
            if (!getUnAuthFieldsErrorMsg().equals("")) {
                // In single mode the text is added as a list entry. In bulk mode it is appended to
                // the message string after a space.
                if (!isBulkMgmt) {
                    setSingleGroupErrorMessage(getUnAuthFieldsErrorMsg());
                } else {
                    nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + getUnAuthFieldsErrorMsg());
                }
            }

            mgmtLog.log(Level.INFO, " FcGroupCreation Listener finished ");



        } catch (Exception e) {
            mgmtLog.log(Level.SEVERE, "Native Exception : " + e.getMessage()); // NO I18N
            e.printStackTrace();
            // Any exception thrown above lands here and marks the row SEVERE with the error image
            // and red style, even if a group was already created.
            nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
            nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            if (isBulkMgmt) {
                // In bulk mode the message string is replaced, while in single mode the entry is
                // appended so earlier messages are kept. Both end with the unauthorized-fields
                // text.
                nativeStatusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.internal_error") + ". " + getUnAuthFieldsErrorMsg());
            } else
            {
                Hashtable exceptionHash = new Hashtable();
                exceptionHash.put("ERROR_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_single_user.internal_error") + ". " + getUnAuthFieldsErrorMsg());
                exceptionHash.put("NATIVE_ERROR_MESSAGE", ".");
                ArrayList messageList = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
                if (messageList == null) {
                    messageList = new ArrayList<>();
                    nativeStatusProps.put("CREATION_MESSAGE", messageList);
                }
                messageList.add(exceptionHash);
            }
        }
    }

    /**
     * Joins the localized errors found for searchString onto the bulk message string, separated by
     * ", ". The message is unchanged when there is no error.
     */
    public void setBulkGroupErrorMessage(NativeError errHdlr, String searchString) {

        ArrayList<Hashtable> errorList = new ArrayList<>();
        String bulkMgmtMessage = new String();
        // A null message means there are no errors for searchString, and the status is left
        // untouched.
        if (errHdlr.getErrorMessage(searchString, rb) != null) {
            bulkMgmtMessage = (String) nativeStatusProps.get("CREATION_MESSAGE");
            if (bulkMgmtMessage == null) {
                bulkMgmtMessage = new String();
            }
            errorList = errHdlr.getErrorList(searchString);
            for (Iterator iterator = errorList.iterator(); iterator.hasNext();) {
                Hashtable hashtable = (Hashtable) iterator.next();
                // Each ERROR_MESSAGE is a resource key localized here. Example: an existing
                // "Created" plus keys for m1 and m2 becomes "Created, m1, m2".
                String message = rb.getString((String) hashtable.get("ERROR_MESSAGE"));
                if (bulkMgmtMessage.length() == 0) {
                    bulkMgmtMessage = message;
                } else {
                    bulkMgmtMessage += ", " + message;
                }
            }
            // Only the image changes to the alert icon. CREATION_STATUS is not touched.
            nativeStatusProps.put("CREATION_MESSAGE", bulkMgmtMessage); //No I18N
            nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
        }
    }

    /**
     * Gathers form values into fcNativeProperties, and splits custom fields into
     * customFieldsContainer, for a workflow request. The group name is read from "userName" here,
     * not from "name".
     */
    public void preMgmtActions() throws Exception {
        // Attributes and values are resolved before getLdapVsValues reads the form, which mirrors
        // the order used in createGroup.
        FcGroupMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
        FcGroupMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
        Properties prop = new Properties();
        prop.put("domainName", domainName);
        Properties ldapVsValueProps = FcGroupMgmtHandler.getInstance().getLdapVsValues(fromClientData, prop);
        // customFieldsContainer is stored on the instance because createRequest fills its data
        // object from it.
        customFieldsContainer = new FcFormDataContainer();
        customFieldsContainer.splitCustomFields(fromClientData);
        FcGroupMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
        FcGroupMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
        // This local is the same object as the field, so getProperties fills the instance's
        // properties.
        FcNativeProperties fcNativeProperties = this.fcNativeProperties;
        getProperties(false, fromClientData, fcNativeProperties, ldapVsValueProps, "group");

        Properties props = fcNativeProperties.getProps();
        // The name is read from "userName" and the container from "OUName".
        // setStatusMsgForWorkFlowResponse shows this ouName.
        groupName = props.getProperty("userName");
        ouName = props.getProperty("OUName");

    }

    /**
     * Returns the request id. It returns -1 when Workflow is neither licensed nor a trial, or when
     * an exception occurs, and -2 when the chosen container is outside the requester's allowed
     * containers.
     */
    @Override
    public Long createRequest(String domainName, JSONObject wfCreateRequestJson, FcFormDataContainer fromClientData, FcFormDataContainer userData, Long loginId, Long layoutId, FcLayout executeFormLayout, Long templateCategoryId) {
        boolean isRequestCreated = false;
        // -1 stays the result when anything throws before createWorkFlowRequest returns, because
        // the catch block falls through to the return.
        Long requestId = -1L;
        try {
            this.domainName = domainName;
            this.fromClientData = fromClientData;
            this.userData = userData;
            this.loginId = loginId;

            Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("Workflow");  // No i18n
            // The request is refused before any data is written when the edition is neither a
            // trial nor licensed for Workflow.
            if (!(LicenseMgr.getInstance().isTrailEdition()) && !(errorId)) {
                return -1L;
            }

            this.setSourceAction("admp.mgmt.user_mgmt.cre_single_user.mgmtname.group_creation");
            // Fills fcNativeProperties, customFieldsContainer, groupName and ouName from the form
            // before ids are allocated.
            preMgmtActions();

            Long objectCreationId = FcExecuteFormFlow.getNewObjectCreationId();
            Long objectIndexId = FcExecuteFormFlow.getNewObjectIndexId(objectCreationId, layoutId);
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            // Both ids are kept on the instance. objectIndexId is later passed to
            // fillAuditObjDetails when the audit is written.
            this.creationId = objectCreationId;
            this.objectIndexId = objectIndexId;

            // Values are resolved again for all three containers right before they are stored, so
            // the stored rows carry the attribute mapping.
            FcGroupMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
            FcGroupMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
            FcGroupMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
            FcGroupMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
            FcGroupMgmtHandler.getInstance().updateFieldsAttributes(userData);
            FcGroupMgmtHandler.getInstance().updateFieldValuesToAttributes(userData);

            //Fill User Data
            FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.userDataId, userData, FcExecuteActionConstants.groupCreationTemplateCategoryId);
            //Fill Group Data
            FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, fromClientData, FcExecuteActionConstants.groupCreationTemplateCategoryId);
            //Fill Custom Attribute Data
            FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, customFieldsContainer, FcExecuteActionConstants.groupCreationTemplateCategoryId);

            // executeFormLayout must be non-null. Otherwise the exception is caught and -1 is
            // returned after earlier steps have already run.
            JSONArray selectedIamAppsJsonArray = executeFormLayout.getSelectedIamAppsJsonArray();
            //Add IAM Apps selected info to data object
            FcLayoutBulkViewHandler.addSelectedIamAppsRow(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, selectedIamAppsJsonArray, templateCategoryId);
            // The form data is stored before the container check, so a -2 result still leaves this
            // data behind.
            CommonUtil.getPersistence().add(dataObj);
            // The container name is compared with the allowed list exactly as given, and
            // List.contains is case-sensitive.
            String containerName = FcLayoutUtil.getOUNameFromContainer(fromClientData);

            // An empty list means the requester has no container restriction.
            ArrayList ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
            // An empty allowed list means no restriction. Otherwise the list is widened to the
            // child containers, unless children are excluded, before the final check.
            if (ouList.size() > 0 && !ouList.contains(containerName)) {
                boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
                Criteria c = null;
                // Equals keeps only the listed containers, while ends-with also matches containers
                // beneath them. Example: with "OU=A,DC=ex" allowed, "OU=B,OU=A,DC=ex" passes the
                // ends-with criteria and fails the equals criteria.
                if (isExcludeChildOu) {
                    c = OUUtil.getOUCriteriaWithEquals("ADSMOUDetails", ouList);
                } else {
                    c = OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails", ouList);
                }
                // ouList is replaced by the containers found in the domain for that criteria, and
                // the container is checked against the widened list.
                ouList = OUUtil.getOUList(domainName, c);
                if (!ouList.contains(containerName)) {
                    return -2L;
                }
            }
            //Update the objectCreationId details
            FcLayoutUpdateHandler.updateObjectCreationIdDetails(objectCreationId, domainName, containerName, layoutId);

            //Create request
            requestId = FcExecuteFormFlow.createWorkFlowRequest(objectCreationId, FcExecuteActionConstants.groupCreationTemplateCategoryId, loginId, domainName, wfCreateRequestJson, rb);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Holds the id from createWorkFlowRequest, or -1 when an exception occurred before it was
        // set.
        return requestId;
    }

    @Override
    public String getErrorCodes(Object key, NativeError errHdlr) {
        StringBuilder errCodeBuilder = new StringBuilder();
        try {
            // Codes are joined with commas, and entries without ERROR_CODE are skipped. Example:
            // codes "E1", none and "E2" give "E1,E2".
            ArrayList<Hashtable> errorList = errHdlr.getErrorList(key);
            // A null or empty list yields "". An exception returns whatever was built before it.
            if (errorList != null && !errorList.isEmpty()) {
                String errorCode = null;
                for (Iterator iterator = errorList.iterator(); iterator.hasNext();) {
                    Hashtable hashtable = (Hashtable) iterator.next();
                    errorCode = (String) hashtable.get("ERROR_CODE");
                    if (errorCode != null) {
                        errCodeBuilder.append(errCodeBuilder.length() > 0 ? "," + errorCode : errorCode);    //No I18N
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errCodeBuilder.toString();
    }

    /**
     * Bulk status, checked in order: errors for the domain, then the container, then the group
     * name. The first two always end the row. The name and escaped-name errors end the row only
     * when SEVERE; otherwise they, together with membership errors, make it a WARNING.
     */
    public Properties getBulkGroupErrorMessage(NativeError statusObject, String escapedUserName) {
        Properties statusProps = new Properties();
        StringBuilder messageBuilder = new StringBuilder();
        StringBuilder errCodeBuilder = new StringBuilder();
        String message = null;
        String errorSeverity = null;
        // Lookups run in this order: domain name, escaped container DN, raw group name, then the
        // escaped name. The first two return at once with the error image and red style.
        if (statusObject.getErrorMessage(domainName, rb) != null) {
            message = statusObject.getErrorMessage(domainName, rb);
            errorSeverity = statusObject.getSeverityLevel(domainName);
            errCodeBuilder.append(getErrorCodes(domainName, statusObject));
            if (errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            // Using put with a String has the same effect here as setProperty.
            statusProps.put("CREATION_MESSAGE", message); //No I18N
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
            return statusProps;
        } else if (statusObject.getErrorMessage(CommonUtil.escapeDN(ouName), rb) != null) {
            message = statusObject.getErrorMessage(CommonUtil.escapeDN(ouName), rb);
            errorSeverity = statusObject.getSeverityLevel(CommonUtil.escapeDN(ouName));
            errCodeBuilder.append(getErrorCodes(CommonUtil.escapeDN(ouName), statusObject));
            if (errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.setProperty("CREATION_MESSAGE", message);
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
            return statusProps;
        } else if (statusObject.getErrorMessage(groupName, rb) != null) {
            message = statusObject.getErrorMessage(groupName, rb);
            errorSeverity = statusObject.getSeverityLevel(groupName);
            errCodeBuilder.append(getErrorCodes(groupName, statusObject));
            // Only SEVERE ends the row here. Any other severity is kept in messageBuilder for the
            // WARNING message below.
            if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE", message);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
                return statusProps;
            } else {
                // Non-SEVERE texts are appended without a separator. Example: "m1" followed by a
                // group error "m2" becomes "m1m2" inside the warning template.
                messageBuilder.append(message);
            }
        }

        // The escaped name is looked up on its own only when escaping changed it, so the same
        // errors are not counted twice.
        if (!groupName.equals(escapedUserName) && statusObject.getErrorMessage(escapedUserName, rb) != null)
        {
            message = statusObject.getErrorMessage(escapedUserName, rb);
            errorSeverity = statusObject.getSeverityLevel(escapedUserName);
            errCodeBuilder.append(getErrorCodes(escapedUserName, statusObject));

            if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.setProperty("CREATION_MESSAGE", message);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
                return statusProps;
            } else {
                messageBuilder.append(message);
            }
        }
        // Every group's codes are appended, even when it has no message, because getErrorCodes
        // returns "" then.
        for (Object object : groupList) {
            if (statusObject.getErrorMessage(object, rb) != null) {
                messageBuilder.append(statusObject.getErrorMessage(object, rb));
            }
            errCodeBuilder.append(getErrorCodes(object, statusObject));
        }
        if (messageBuilder.length() > 0) {
            statusProps.setProperty("CREATION_STATUS", "WARNING");
            // The gathered texts fill the template's single placeholder. The row still counts as
            // created, with a WARNING status.
            statusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.successfully_created_group_but_following_errors_occured"), messageBuilder.toString()));
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
            statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
            return statusProps;
        } else {
            statusProps.setProperty("CREATION_STATUS", "SUCCESS");// No I18N
            String statusMsg = rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_sucessfully_created_group");
            // The delayed-task note is added only on a clean success with queued delayed tasks.
            if (delayedTaskDO != null && !delayedTaskDO.isEmpty() && !hasError) {
                // The note's text is appended directly to the success message.
                statusMsg += rb.getString("admp.mgmt.delayed_task.audit_msg");
            }
            statusProps.setProperty("CREATION_MESSAGE", statusMsg);//No I18N
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
            statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
            return statusProps;
        }
    }

    @Override
    public void setStatusMsgForWorkFlowResponse(HttpServletRequest request, Long requestId) {
        // The same display rows as the normal response are built from the form fields.
        HashMap propertyList = ldapToDisplayMapping();
        request.setAttribute("propertyList", propertyList);
        // The displayed name comes from the "name" property, while preMgmtActions read groupName
        // from "userName".
        request.setAttribute("userName", fcNativeProperties.getProps().getProperty("name"));
        request.setAttribute("ouName", ouName);
        Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("Workflow");  // No i18n
        // When Workflow is neither licensed nor a trial, the license message replaces any request
        // result, whatever the mode.
        if (!(LicenseMgr.getInstance().isTrailEdition()) && !(errorId)) {
            nativeStatusProps.setProperty("STATUS_MESSAGE", LicenseMgr.getInstance().getlicenseMessage("Workflow", rb));   //No I18N
            nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");   //No I18N
        } else if (!isBulkMgmt) {
            // Result codes: -2 is a container failure, -3 a description-length error, -1 a general
            // failure, and any other value is the new request id shown in the success text.
            if (requestId.compareTo(-2L) == 0) {
                nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), ouName));
                nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
            } else if (requestId.compareTo(-3L) == 0) {
                ArrayList<Hashtable> messageList = new ArrayList<>();
                messageList = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
                if (messageList == null) {
                    messageList = new ArrayList<>();
                }
                Hashtable errorHash = new Hashtable();
                // The request id is passed as the format argument of the description-length
                // message.
                errorHash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.alert_desc_should_not_exceed_1024_characters"), requestId.toString()));
                messageList.add(errorHash);
                nativeStatusProps.put("CREATION_MESSAGE", messageList);
                nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");

            } else if (requestId.compareTo(-1L) != 0) {
                nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_group.message_success"), requestId.toString()));
                nativeStatusProps.setProperty("CREATION_STATUS", "SUCCESS");
            } else {
                nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_single_group.message_failure"));
                nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
            }
        }
        // statusProps is set in every case, and in bulk mode without a license error nothing new
        // has been written to it.
        request.setAttribute("statusProps", nativeStatusProps);
    }

    /**
     * Loads the form values into fcNativeProperties for this group.
     */
    public void addAttributeToNativeProps(FcFormDataContainer fromClientData, Properties ldapVsValueProps) throws Exception {
        // The form values go through the same getProperties call as the workflow path, with the
        // "group" object type.
        getProperties(false, fromClientData, fcNativeProperties, ldapVsValueProps, "group");
    }

    @Override
    public boolean importCSVDetailsForAutomation(Long objectCreationId, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long loginId, AdventNetResourceBundle rb, String domainName, Long selectedLayoutId, boolean isTemplateHeaderAvailable, int templateHeaderIndex) {
        // isnamefound records a "name" column, and pos records the last "displayName" column.
        boolean isnamefound = false;
        int i = 0;
        int pos = 0;
        if (headerVector != null) {
            for (Object object : headerVector) {
                if (object.toString().equals("name")) {
                    isnamefound = true;

                }
                if (object.toString().equals("displayName")) {
                    pos = i;

                }
                i++;
            }
        }
        // Without a "name" column, one is added and each row gets a copy of the value at pos.
        // Example: header [displayName, description] becomes [displayName, description, name], and
        // each row's first value is appended. pos stays 0 when no displayName column exists.
        if (!isnamefound) {
            headerVector.add("name");
            // A row too short for pos throws, and the copying stops there, leaving rows before it
            // extended and the rest unchanged.
            try {
                for (Vector vector : list) {
                    vector.add((String) vector.get(pos));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Rows are stored under the group creation category together with the login's DP values.
        // The returned flag is passed through unchanged.
        boolean status = FcBulkExecuteFormFlow.addObjectDetailsForCreation(objectCreationId, null, dataObj, errorDetailsObj, headerVector, list, FcExecuteActionConstants.groupCreationTemplateCategoryId, loginId, rb, domainName, isTemplateHeaderAvailable, templateHeaderIndex, selectedLayoutId, false, FcLayoutUtil.getDPValues(loginId, domainName, rb));
        return status;
    }

    /**
     * Builds the rows shown on the result page, keyed by column position in the bulk group
     * creation view. Returns an empty map if anything fails.
     */
    public HashMap ldapToDisplayMapping() {
        HashMap<Integer, Properties> propsList = new HashMap<>();
        try {

            // These flags and positions record where the GROUP_SCOPE and GROUP_TYPE columns fall,
            // so their raw values can be replaced with labels after the loop.
            Boolean needGroupScope = false;
            Boolean needGroupType = false;
            String valGroupType = null;
            String valGroupScope = null;
            int posGroupType = 0;
            int posGroupScope = 0;
            // Columns of the bulk group creation view. Each entry is a HashMap whose values
            // include column names and a COLUMN_NAME key.
            ArrayList columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BGC_LAYOUT_VIEW_ID, 2);//bulk grp creation
            for (Enumeration<FcLayoutField> e = fromClientData.elements(); e.hasMoreElements();) {
                FcLayoutField fcLayoutField = e.nextElement();
                ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
                for (FcAttributes fcAttribute : fcAttributeList) {
                    Object attributeValue = fcAttribute.getAttribValue();
                    String columnName = fcAttribute.getAttribColumnName();
                    // One Properties object is made per attribute and shared by every column that
                    // matches it, so it may hold more than one column name.
                    Properties prop = new Properties();

                    // GROUP_SCOPE holds a combined code. Each GroupHandler constant maps to both a
                    // scope label and a type label. Integer.MIN_VALUE and 0 set only the type.
                    if (columnName.equals("GROUP_SCOPE")) {
                        // The six GroupHandler constants are compared as strings.
                        // Integer.MIN_VALUE and 0 are boxed Integers, so those branches match only
                        // when the value is an Integer and not a String.
                        if (attributeValue.equals(String.valueOf(GroupHandler.globalSecurity))) {
                            valGroupScope = rb.getString("admp.reports.group_reports.group_scopes.global");
                            valGroupType = rb.getString("admp.reports.group_reports.report_tab_links.security_groups");
                        } else if (attributeValue.equals(String.valueOf(GroupHandler.globalDsitribution))) {
                            valGroupScope = rb.getString("admp.reports.group_reports.group_scopes.global");
                            valGroupType = rb.getString("admp.reports.group_reports.report_tab_links.distribution_groups");
                        } else if (attributeValue.equals(String.valueOf(GroupHandler.universalSecurity))) {
                            valGroupScope = rb.getString("admp.reports.group_reports.group_scopes.universal");
                            valGroupType = rb.getString("admp.reports.group_reports.report_tab_links.security_groups");
                        } else if (attributeValue.equals(String.valueOf(GroupHandler.universalDsitribution))) {
                            valGroupScope = rb.getString("admp.reports.group_reports.group_scopes.universal");
                            valGroupType = rb.getString("admp.reports.group_reports.report_tab_links.distribution_groups");
                        } else if (attributeValue.equals(String.valueOf(GroupHandler.domainLocalSecurity))) {
                            valGroupScope = rb.getString("admp.reports.group_reports.group_scopes.domain_local");
                            valGroupType = rb.getString("admp.reports.group_reports.report_tab_links.security_groups");
                        } else if (attributeValue.equals(String.valueOf(GroupHandler.domainLocalDsitribution))) {
                            valGroupScope = rb.getString("admp.reports.group_reports.group_scopes.domain_local");
                            valGroupType = rb.getString("admp.reports.group_reports.report_tab_links.distribution_groups");
                        } else if (attributeValue.equals(Integer.MIN_VALUE)) {
                            valGroupType = rb.getString("admp.reports.group_reports.report_tab_links.security_groups");
                        } else if (attributeValue.equals((0))) {
                            valGroupType = rb.getString("admp.reports.group_reports.report_tab_links.distribution_groups");
                        }
                    }
                    // Scope is derived from GROUP_TYPE (2, 4, 8) only when GROUP_SCOPE set a type
                    // without a scope, that is, for the Integer.MIN_VALUE or 0 branches. This
                    // depends on GROUP_SCOPE being visited before GROUP_TYPE.
                    if (columnName.equals("GROUP_TYPE")) {
                        if (valGroupType != null && valGroupScope == null) {
                            // 2, 4 and 8 are compared as Integers, so a String value such as "2"
                            // matches none of them.
                            if (attributeValue.equals(2)) {
                                valGroupScope = rb.getString("admp.reports.group_reports.group_scopes.global");
                            } else if (attributeValue.equals(4)) {
                                valGroupScope = rb.getString("admp.reports.group_reports.group_scopes.domain_local");
                            } else if (attributeValue.equals(8)) {
                                valGroupScope = rb.getString("admp.reports.group_reports.group_scopes.universal");
                            }
                        }
                    }
                    for (int i = 0; i < columnList.size(); i++) {
                        HashMap map = (HashMap) columnList.get(i);

                        // A field is shown only if a configured column refers to its column name
                        // and the field is not hidden. The map key is the column's index, so a
                        // later field with the same column replaces an earlier one.
                        if (map.containsValue(columnName) && !fcLayoutField.getIsHidden()) {

                            // Null values are shown as "-" so each visible column still gets a
                            // cell.
                            if (attributeValue == null) {
                                // Replacing the value here affects the rest of this column loop,
                                // so later columns for the same attribute also show "-".
                                attributeValue = "-";
                            }
                            if (columnName.equals("GROUP_SCOPE")) {
                                // The last matching column index is kept as the position for the
                                // label written after the loop.
                                posGroupScope = i;
                                needGroupScope = true;
                            }
                            if (columnName.equals("GROUP_TYPE")) {
                                posGroupType = i;
                                needGroupType = true;
                            }
                            // The key is the column's COLUMN_NAME entry, and the row replaces
                            // anything already stored at index i.
                            prop.put(map.get("COLUMN_NAME"), attributeValue);
                            propsList.put(i, prop);
                        }

                    }
                }
            }
            // Puts the localized scope text at the GROUP_SCOPE column's position. This replaces
            // the raw value stored there during the loop.
            if (needGroupScope) {
                // Properties rejects null values. If no scope label was found, put throws, the
                // catch block runs and a partly built map is returned.
                Properties prop = new Properties();
                prop.put("admp.common.attrib_disp_name.group_scope", valGroupScope);
                propsList.put(posGroupScope, prop);
            }
            // Puts the localized type text at the GROUP_TYPE column's position in the same way.
            if (needGroupType) {
                Properties prop = new Properties();
                prop.put("admp.common.attrib_disp_name.group_type", valGroupType);
                propsList.put(posGroupType, prop);
            }
            int propSize = propsList.size();
            if (propSize > 0) {
                // Renumbers the keys into a gap-free run 0..size-1, keeping their order. For
                // example, keys {0, 2, 5} (size 3) become {0, 1, 2}: 2 moves to 1, then 5 moves to
                // 2. Gaps appear when a column in the list has no matching visible field.
                int maxKey = propsList.keySet().stream().max(Integer::compareTo).orElse(-1);
                for (int index = 0; index < propSize; index++) {
                    if (!propsList.containsKey(index)) {
                        for (int newIndex = index + 1; newIndex <= maxKey; newIndex++) {
                            if (propsList.containsKey(newIndex)) {
                                propsList.put(index, propsList.get(newIndex));
                                propsList.remove(newIndex);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return propsList;
    }

    @Override
    public void setStatusMsgForResponse(HttpServletRequest request) {
        // The same display rows and status are published as in the workflow response, together
        // with rusMessage and the script result.
        HashMap propertyList = ldapToDisplayMapping();
        request.setAttribute("propertyList", propertyList);
        request.setAttribute("statusProps", nativeStatusProps);
        request.setAttribute("userName", groupName);
        request.setAttribute("rusMessage", rusMessage);
        request.setAttribute("customScriptResult", customScriptResult);
        // The remote host is kept in hostId and written into the audit details.
        hostId = request.getRemoteHost();

        // templateId must be a numeric request parameter, or this throws NumberFormatException.
        Long tid = new Long(request.getParameter("templateId"));
        Properties toAudit = new Properties();
        // The layout's name is audited under the localized template-name label.
        toAudit.setProperty("TEMPLATE_NAME", FcLayoutViewHandler.getLayoutName(tid, rb));

        // A null id list means audit object ids are not collected for the caller.
        updateAuditEntries(null, toAudit);
    }

    /**
     * No id list, no template name and an empty custom message.
     */
    public Long updateAuditEntries() {
        return updateAuditEntries(null);
    }

    /**
     * No template name and an empty custom message.
     */
    public Long updateAuditEntries(ArrayList<Long> auditObjectIdList) {
        return updateAuditEntries(auditObjectIdList, null);
    }

    /**
     * An empty custom message means nothing is added to a bulk success message.
     */
    public Long updateAuditEntries(ArrayList<Long> auditObjectIdList, Properties toAudit) {
        return updateAuditEntries(auditObjectIdList, toAudit, "");
    }

    //Audit part
    public Long updateAuditEntries(ArrayList<Long> auditObjectIdList, Properties toAudit, String customErrorMsg) {
        // Both ids stay 0 when an exception is thrown before fillAuditDetails returns, and 0 is
        // what the caller gets then.
        Long audit_id = 0L;
        Long object_id = 0L;
        auditLogProps.put("domainName", domainName);    //No I18N

        // A null name is replaced by "" so the lookups below have a value. The audit map then has
        // no "userName".
        if (groupName != null) {
            auditLogProps.put("userName", groupName);   //No I18N

        } else {
            groupName = "";
        }

        auditLogProps.put("propList", fcNativeProperties.getPropList());    //No I18N
        auditLogProps.put("nonExchPropList", fcNativeProperties.getNonExchAttributeList()); //No I18N
        auditLogProps.put("modifyList", fcNativeProperties.getModifyList());    //No I18N
        // The DN stored in fcNativeProperties is audited only when it is not null.
        String dn = fcNativeProperties.getDN();
        ArrayList<String> fullGroupList = new ArrayList<>();
        if (groupList != null) {
            fullGroupList.addAll(groupList);
        }
        // Each element is a list of Properties carrying DISTINGUISHED_NAME. Example: groupList
        // [g1] plus another domain's [DN=g2] gives [g1, g2].
        for (Enumeration e = otherDomainGroupList.elements(); e.hasMoreElements();) {
            ArrayList<Properties> groups = (ArrayList) e.nextElement();
            for (Properties otherDomainGroupProps : groups) {
                fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
            }
        }
        auditLogProps.put("groupList", fullGroupList);    //No I18N
        auditLogProps.put("crossForestMembersList", crossForestMembersList);    //No I18N

        String statusMessage = "";
        try {
            // 4007 is used for bulk and 4001 for single creations, and the workflow checks below
            // may override it.
            Integer reportId = 4007;
            if (!isBulkMgmt) {
                reportId = 4001;
                String creationStatus = nativeStatusProps.getProperty("CREATION_STATUS");
                if (isBulkMgmt && delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
                    updateBulkMemberOfEntries(groupList, new Hashtable());
                }
            }

            // Workflow type 0 is always audited as single creation and other workflow types as
            // bulk, whatever isBulkMgmt is.
            if (isWorkflowExcution && workFlowType.compareTo(0L) == 0)
            {
                reportId = 4001;
            } else if (isWorkflowExcution) {
                reportId = 4007;
            }
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            String moduleName = "";
            // workFlowType must be non-null. Values 0 to 3 select a fixed module label, and any
            // other value uses moduleUsed.
            if (workFlowType.longValue() == 2L) {
                moduleName = rb.getString("admp.workflow.listrequest.request_mode.ssp_api_request");
            } else if (workFlowType.longValue() == 3L) {
                moduleName = rb.getString("admp.workflow.listrequest.request_mode.rest_api_request");
            } else if (workFlowType.longValue() == 1L) {
                moduleName = rb.getString("admp.auto.automation.heading.automation");
            } else if (workFlowType.longValue() == 0L) {
                moduleName = rb.getString("admp.home.feature.heading.workflow");
            } else {
                moduleName = moduleUsed;
            }
            Properties groupProps = new Properties();
            groupProps.put("name", groupName);
            // The GUID is looked up from the group's name in this domain and written to the audit
            // object row.
            String groupGuid = GroupHandler.getGroupGUID(groupProps, domainName, true);
            // With an auth token, the token-aware variant of fillAuditDetails records it together
            // with the audit details.
            if (authToken != null && !authToken.isEmpty()) {
                audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, hostId, authToken, reportId, auditDataObj, rb, moduleName, requestId);
            } else {
                audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, hostId, reportId, auditDataObj, rb, moduleName, requestId);
            }
            // The audit object row links the audit, this object index, the group creation
            // category, the name, the GUID and objectType.
            object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objectIndexId, FcExecuteActionConstants.groupCreationTemplateCategoryId, groupName, groupGuid, domainName, auditDataObj, objectType);

            Hashtable audit_info = new Hashtable();
            audit_info.put("object_id", object_id);

            // Only objects that were not SEVERE are returned to the caller's list.
            if (auditObjectIdList != null && nativeStatusProps.getProperty("CREATION_STATUS") != null && !nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("SEVERE")) {
                auditObjectIdList.add(object_id);
            }

            // Entries appended below go into the list held by fcNativeProperties, so they remain
            // there after this method returns.
            ArrayList<Hashtable> propList = fcNativeProperties.getPropList();
            Properties props = fcNativeProperties.getProps();
            // Cross-forest members are merged into the audited "member" entry. A count of 1 means
            // a single string value and anything else means a list. A new entry is added if there
            // is none.
            if (!crossForestMembersList.isEmpty()) {
                boolean propAdded = false;
                for (int i = 0; i < propList.size(); i++) {
                    Hashtable attHash = propList.get(i);
                    if (((String) attHash.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("member")) {
                        ArrayList memberValues = new ArrayList();
                        // ATTRIB_VALUE_COUNT must be a Long. Example: a member count of 1 with
                        // "CN=a" plus cross-forest DNs [x, y] becomes the list [CN=a, x, y] with
                        // count 3.
                        if (((Long) attHash.get("ATTRIB_VALUE_COUNT")).equals(1L)) {
                            memberValues.add((String) attHash.get("ATTRIB_VALUE"));
                        } else {
                            memberValues = (ArrayList) attHash.get("ATTRIB_VALUE");
                        }
                        memberValues.addAll(crossForestMembersDNList);
                        attHash.put("ATTRIB_VALUE", memberValues);
                        attHash.put("ATTRIB_VALUE_COUNT", new Long(memberValues.size()));

                        propAdded = true;
                    }
                }
                if (!propAdded) {
                    Properties memList = new Properties();
                    memList.put("ATTRIB_LDAP_NAME", "member");
                    memList.put("ATTRIB_VALUE_COUNT", new Long(crossForestMembersDNList.size()));
                    memList.put("ATTRIB_VALUE", crossForestMembersDNList);
                    propList.add(memList);
                }
            }
            if (fullGroupList != null && !fullGroupList.isEmpty()) {
                Properties grpList = new Properties();
                grpList.put("ATTRIB_LDAP_NAME", "memberOf");
                // The count is 2 because the value is a list, following the one-string-versus-list
                // rule used for member.
                grpList.put("ATTRIB_VALUE_COUNT", 2L);
                grpList.put("ATTRIB_VALUE", fullGroupList);
                propList.add(grpList);
            }
            Properties ouProp = new Properties();
            ouProp.put("ATTRIB_LDAP_NAME", "ouName");
            ouProp.put("ATTRIB_VALUE_COUNT", 1L);
            ouProp.put("ATTRIB_VALUE", ouName);
            // The resolved container is audited, and objectOUList carries the same value to the
            // post-operation thread.
            propList.add(ouProp);
            ArrayList<String> objectOUList = new ArrayList<>();//NO i18N
            objectOUList.add(ouName);
            if (props.get("customScriptDetails") != null) {
                Properties grpList = new Properties();
                Hashtable customscript = (Properties) props.get("customScriptDetails");
                grpList.put("ATTRIB_LDAP_NAME", "Custom Script");  //No I18N
                grpList.put("ATTRIB_VALUE_COUNT", 1L);
                // Only the script command is audited, read from the SCRIPT_COMMAND key of the
                // script details.
                grpList.put("ATTRIB_VALUE", (String) customscript.get("SCRIPT_COMMAND"));       //No I18N
                propList.add(grpList);
            }
            if (props.get("name") != null) {
                Properties grpList = new Properties();
                String name = (String) props.get("name");
                grpList.put("ATTRIB_LDAP_NAME", "name");  //No I18N
                grpList.put("ATTRIB_VALUE_COUNT", 1L);
                grpList.put("ATTRIB_VALUE", name);       //No I18N
                propList.add(grpList);
            }
            if (dn != null) {
                Properties DNList = new Properties();
                DNList.put("ATTRIB_LDAP_NAME", "distinguishedName");  //No I18N
                DNList.put("ATTRIB_VALUE_COUNT", 1L);
                DNList.put("ATTRIB_VALUE", dn);       //No I18N
                propList.add(DNList);
            }
            // customList must be non-null here. Each entry is audited with its LDAP name, its
            // value and a count of 1.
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
                // The entry's name is the localized template-name label and its value is the
                // layout name.
                propToAud.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));  //No I18N
                propToAud.put("ATTRIB_VALUE", toAudit.getProperty("TEMPLATE_NAME"));
                propList.add(propToAud);
            }
            // The single-mode message is built from STATUS_MESSAGE, then each listed error with
            // its code and native text, then rusMessage.
            if (!isBulkMgmt) {
                // Without CREATION_MESSAGE, the message is the success text. Otherwise it is
                // STATUS_MESSAGE, a connector, then each error.
                if (nativeStatusProps.get("CREATION_MESSAGE") == null) {//group has no error message
                    statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single_group.statmsg.success_created_group");
                } else {

                    String statusMsg = nativeStatusProps.getProperty("STATUS_MESSAGE");

                    if (statusMsg != null) {

                        statusMessage += statusMsg;
                    }

                    ArrayList creationMsg = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");

                    if (creationMsg != null && !creationMsg.isEmpty()) {

                        if (!statusMessage.isEmpty()) {

                            // The connector is added only when STATUS_MESSAGE supplied leading
                            // text.
                            statusMessage += rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_but_follng_error_occured");

                        }

                        for (int i = 0; i < creationMsg.size(); i++) {

                            Hashtable creationMessage = (Hashtable) creationMsg.get(i);

                            String errorCode = (String) creationMessage.get("ERROR_CODE");

                            if (errorCode != null) {

                                // Example: code "E5" adds the error-code label, then " -  : E5",
                                // then the localized message, then the native text.
                                statusMessage += rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code") + " -  : " + errorCode;

                            }

                            statusMessage += rb.getString((String) creationMessage.get("ERROR_MESSAGE"));

                            if (creationMessage.get("NATIVE_ERROR_MESSAGE") != null) {

                                statusMessage += creationMessage.get("NATIVE_ERROR_MESSAGE");

                            }

                        }

                    }
                }
                if (!rusMessage.equals("")) {
                    statusMessage += rusMessage;
                }
            } else {
                // In bulk mode, CREATION_MESSAGE is a String and is used as the message directly.
                // A non-blank rusMessage is appended and stored back.
                statusMessage = (String) nativeStatusProps.get("CREATION_MESSAGE");
                if(rusMessage.trim().length()>0){
                    statusMessage = statusMessage + " " + rusMessage;
                    nativeStatusProps.setProperty("CREATION_MESSAGE", statusMessage);
                }
                // customErrorMsg is appended only when the message contains the bulk success text.
                if (customErrorMsg != null && customErrorMsg != "" && statusMessage.contains(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_sucessfully_created_group"))) {
                    statusMessage += " " + customErrorMsg;
                }
            }
            if (props.get("sendAs") != null) {
                ArrayList sIDList = (ArrayList) props.get("sendAs");
                ArrayList dNList = new ArrayList();

                // SIDs found in this domain are shown as account names. The rest stay as raw SIDs.
                ArrayList remainingSIDs = (ArrayList) sIDList.clone();

                String[] tableArray = {"ADSMUserGeneralDetails", "ADSMGroupGeneralDetails"};                       // no i18n
                String[] requiredColumns = {"SAM_ACCOUNT_NAME", "SID_STRING", "DOMAIN_NAME"};                      // no i18n
                String criteriaColumn = "SID_STRING";       // no i18n
                // SIDs are looked up in both the user and the group tables, returning the account
                // name, SID and domain.
                ArrayList dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns, criteriaColumn, sIDList, true);

                Properties dbValueProp = null;

                for (int i = 0; i < dbValuesList.size(); i++) {
                    dbValueProp = (Properties) dbValuesList.get(i);
                    String propDomainName = dbValueProp.getProperty("DOMAIN_NAME");        // No I18N
                    // Only rows from this domain are converted. Example: SIDs [s1, s2] with s1
                    // found here as "acct1" give ["acct1", s2].
                    if (domainName.equalsIgnoreCase(propDomainName)) {
                        dNList.add(dbValueProp.getProperty("SAM_ACCOUNT_NAME"));           // No I18N
                        remainingSIDs.remove(dbValueProp.getProperty("SID_STRING"));       // No I18N
                    }
                }
                if (!remainingSIDs.isEmpty()) {
                    dNList.addAll(remainingSIDs);
                }
                Properties sendAsProps = new Properties();
                sendAsProps.put("ATTRIB_LDAP_NAME", "sendAs");               //No I18N
                sendAsProps.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.send_as"));               //No I18N
                sendAsProps.put("ATTRIB_VALUE", dNList);              //No I18N
                propList.add(sendAsProps);
            }
            // statusMessage is passed through rb.getString before it is audited.
            String statusMsg = rb.getString(statusMessage);
            // The delayed-task note is added only in single mode, when tasks are queued and no
            // error was flagged.
            if (delayedTaskDO != null && !delayedTaskDO.isEmpty() && !isBulkMgmt && !hasError) {
                statusMsg += rb.getString("admp.mgmt.delayed_task.audit_msg");
            }
            // The group modification audit gets the fully built propList, the localized status and
            // the audit data object.
            TechAuditAPI.getInstance().auditGroupModification(loginId, rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.mgmtname.group_creation"), groupName, domainName, propList, statusMsg, object_id, auditDataObj, rb);
            audit_info.put("error_msg", statusMessage);             //No I18N
            HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
            // Status details are filled first and then the audit data object is saved.
            CommonUtil.getPersistence().update(auditDataObj);

            if (authToken != null && !authToken.isEmpty()) {
                // The token audit gets the shown token, the create-group scope label and the
                // unlocalized message.
                AuthTokenUtil.fillAuthtokenAuditDetails(shownAuthToken, rb.getString("admp.auth_token.text.scope_create_group"), moduleUsed, statusMessage, hostId, domainName);
            }
            // Queued delayed tasks are linked to this audit object and report id.
            addDelayedTask(object_id, reportId);

            // Post operations start only for single, non-SEVERE creations whose workflow type is
            // not 0. The managed-by field is taken from userData first, then from the form.
            if (workFlowType.longValue() != 0L && !isBulkMgmt && nativeStatusProps.getProperty("CREATION_STATUS") != null && !nativeStatusProps.getProperty("CREATION_STATUS").equals("SEVERE")) {
                // 2 is passed as the object id for groups to the post operations.
                Integer userObjectId = 2;//groupObjectId
                String manager = "";
                FcLayoutField field;
                // The managed-by field is read from userData when present, and from the form
                // otherwise.
                if (userData.get(FcExecuteActionConstants.GROUP_CREATION_MANAGED_BY_FIELD_ID) != null) {
                    field = userData.get(FcExecuteActionConstants.GROUP_CREATION_MANAGED_BY_FIELD_ID);
                } else {
                    field = fromClientData.get(FcExecuteActionConstants.GROUP_CREATION_MANAGED_BY_FIELD_ID);
                }
                if (field != null) {
                    FcManager fcManager = (FcManager) field.getIComponent();
                    // The field's component must be an FcManager. A null DN becomes "".
                    manager = (fcManager.getDn() != null ? fcManager.getDn() : "");
                }
                // viewId is set before the thread starts, so the post operations see the group
                // creation view.
                this.viewId = FcExecuteActionConstants.BGC_LAYOUT_VIEW_ID;
                // The thread copies the ids, container list, manager and container. It reads
                // groupName, domainName, loginId and rb from this instance when it runs, so they
                // must not change before then.
                TriggerPostOperation triggerPostOperation = new TriggerPostOperation(audit_id, object_id, userObjectId, objectOUList, manager, this, ouName);
                triggerPostOperation.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return audit_id;
    }

    /**
     * Marks success for any status except SEVERE. Without status properties it marks failure.
     */
    @Override
    public void setIsCreationSuccess() {
        if (nativeStatusProps != null) {
            String creationStatus = nativeStatusProps.getProperty("CREATION_STATUS");
            // Any non-SEVERE status sets success. A SEVERE status sets nothing here.
            if (!creationStatus.equalsIgnoreCase("SEVERE")) {

                setIsCreationSuccess(true);
            }
        } else {
            setIsCreationSuccess(false);
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    public void setSingleGroupErrorMessage(String errorMessage) {
        // The message is stored as given. The audit builder passes each ERROR_MESSAGE through
        // rb.getString later.
        if (errorMessage != null && errorMessage.length() != 0) {
            ArrayList<Hashtable> messageList = new ArrayList<>();
            messageList = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
            if (messageList == null) {
                messageList = new ArrayList<>();
            }
            Hashtable errorHash = new Hashtable();
            errorHash.put("ERROR_MESSAGE", errorMessage);
            messageList.add(errorHash);
            nativeStatusProps.put("CREATION_MESSAGE", messageList);
            nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
        }
    }

    /**
     * Each error hashtable is localized in place and then added to CREATION_MESSAGE.
     */
    public void setSingleGroupErrorMessage(NativeError errHdlr, String searchString) {

        ArrayList<Hashtable> messageList = new ArrayList<>();
        ArrayList<Hashtable> errorList = new ArrayList<>();
        // A null message for searchString means no errors, and nothing is added.
        if (errHdlr.getErrorMessage(searchString, rb) != null) {
            messageList = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
            if (messageList == null) {
                messageList = new ArrayList<>();
            }
            errorList = errHdlr.getErrorList(searchString);
            for (Iterator iterator = errorList.iterator(); iterator.hasNext();) {
                Hashtable hashtable = (Hashtable) iterator.next();
                // The NativeError's own hashtables are changed in place, with each ERROR_MESSAGE
                // key replaced by its localized text.
                String message = rb.getString((String) hashtable.get("ERROR_MESSAGE"));
                hashtable.put("ERROR_MESSAGE", message);//No I18N
                messageList.add(hashtable);
            }
            nativeStatusProps.put("CREATION_MESSAGE", messageList); //No I18N
            nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");

        }
    }

    /**
     * Single-mode status. Domain and container errors always end the row as failures; name errors
     * end it only when SEVERE. Other name errors and membership errors, tagged with the group's
     * name, make the row a WARNING.
     */
    public Properties getSingleGroupErrorMessage(NativeError statusObject, String escapedGroupName) {
        // The success text is the STATUS_MESSAGE for both the WARNING and SUCCESS outcomes.
        String statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single_group.statmsg.success_created_group");
        Properties statusProps = new Properties();
        ArrayList<Hashtable> messageList = new ArrayList<>();
        ArrayList<Hashtable> errorList = new ArrayList<>();
        String errorSeverity = null;
        // Container errors are keyed by the escaped DN, so the lookup uses the escaped form.
        String ouName = CommonUtil.escapeDN(this.ouName);

        // Domain and container failures return the raw error list with no STATUS_MESSAGE or
        // BG_TASK_MSG.
        if (statusObject.getErrorMessage(domainName, rb) != null) {
            errorList = statusObject.getErrorList(domainName);
            errorSeverity = statusObject.getSeverityLevel(domainName);
            if (errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE", errorList); //No I18N
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            return statusProps;
        } else if (statusObject.getErrorMessage(ouName, rb) != null) {
            errorList = statusObject.getErrorList(ouName);
            errorSeverity = statusObject.getSeverityLevel(ouName);
            if (errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE", errorList); //No I18N
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            return statusProps;
        } else if (statusObject.getErrorMessage(escapedGroupName, rb) != null) {
            errorList = statusObject.getErrorList(escapedGroupName);
            errorSeverity = statusObject.getSeverityLevel(escapedGroupName);
            if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.put("CREATION_MESSAGE", errorList); //No I18N
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                return statusProps;
            } else if (!errorList.isEmpty()) {
                for (Iterator iterator = errorList.iterator(); iterator.hasNext();) {
                    Hashtable hashtable = (Hashtable) iterator.next();
                    messageList.add(hashtable);
                }
            }
        }
        // groupList must be non-null. Errors from each membership are added to the same message
        // list.
        for (Object object : groupList) {
            if (statusObject.getErrorMessage(object, rb) != null) {
                errorList = statusObject.getErrorList(object);
                if (!errorList.isEmpty()) {
                    for (Iterator iterator = errorList.iterator(); iterator.hasNext();) {
                        Hashtable hashtable = (Hashtable) iterator.next();
                        // tag native errors with the name of the group they came from
                        if (hashtable.get("NATIVE_ERROR_MESSAGE") != null) {
                            String nativeError = (String) hashtable.get("NATIVE_ERROR_MESSAGE");
                            // The group's display name is taken from its DN by
                            // StrUtil.getNameFromDN and added in brackets after the native text.
                            String groupDisplayName = StrUtil.getNameFromDN(object.toString());
                            nativeError = nativeError + " [" + groupDisplayName + "]";
                            hashtable.put("NATIVE_ERROR_MESSAGE", nativeError); //No I18N
                        }
                        messageList.add(hashtable);
                    }
                }
            }
        }
        // BG_TASK_MSG is set only on the WARNING and SUCCESS paths.
        String bgTaskMsg = getSuccessMsgString();
        statusProps.setProperty("BG_TASK_MSG", bgTaskMsg); // No I18N

        if (messageList.size() > 0) {
            statusProps.setProperty("CREATION_STATUS", "WARNING");
            statusProps.setProperty("STATUS_MESSAGE", statusMessage);
            statusProps.put("CREATION_MESSAGE", messageList); //No I18N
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
    public void setFieldValueList(Properties fieldValue) {

    }

    @Override
    public Properties getNativeStatusProps() {
        return null;
    }

    @Override
    public void setSingleUserErrorMessage(String errorMessage) {
        // Unlike setSingleGroupErrorMessage(String), this adds the entry even when the message is
        // null or empty.
        ArrayList<Hashtable> messageList = new ArrayList<>();
        messageList = (ArrayList) nativeStatusProps.get("CREATION_MESSAGE");
        if (messageList == null) {
            messageList = new ArrayList<>();
        }
        Hashtable errorHash = new Hashtable();
        errorHash.put("ERROR_MESSAGE", errorMessage);
        messageList.add(errorHash);
        nativeStatusProps.put("CREATION_MESSAGE", messageList);
        nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
    }

    /**
     * Background thread that runs the post-creation steps (domain data refresh, orchestration,
     * notification, custom actions) so the audit call that starts it does not wait for them.
     */
    private class TriggerPostOperation extends Thread {

        /**
         * Values fixed when updateAuditEntries starts the thread. Other values are read from the
         * outer instance while run executes.
         */
        private final Long audit_id;
        private final Long object_id;
        private final Integer userObjectId;
        private final ArrayList<String> objectOUList;
        private final String manager;
        private final FcGroupCreationListener fcGroupCreationListener;
        private final String ouName;

        /**
         * All seven values are kept as given and are not changed afterwards.
         */
        public TriggerPostOperation(Long audit_id, Long object_id, Integer userObjectId, ArrayList<String> objectOUList, String manager, FcGroupCreationListener fcGroupCreationListener, String ouName) {
            this.audit_id = audit_id;
            this.object_id = object_id;
            this.userObjectId = userObjectId;
            this.objectOUList = objectOUList;
            this.manager = manager;
            this.fcGroupCreationListener = fcGroupCreationListener;
            this.ouName = ouName;
        }

        /**
         * The steps run in sequence on this thread: domain refresh, GUID lookup, orchestration
         * start, notification, then custom action.
         */
        @Override
        public void run() {

            // The domain's group data is refreshed first so the GUID lookup just below can find
            // the newly created group.
            DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"Group"}, true);
            sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: " + ReportsUtil.SINGLE_GROUP_CREATION_REPORT_ID + " :: 1010");     //No I18N
            // The group is looked up by GROUP_NAME in this domain, and its OBJECT_GUID keys the
            // map passed to orchestration.
            Properties groupProp = GroupHandler.getGroupProperties("GROUP_NAME",groupName, domainName, false);
            String groupGUID = groupProp.getProperty("OBJECT_GUID");
            LinkedHashMap<String, String> guidOUNameMap = new LinkedHashMap<>();
            // Holds a single entry that maps the new group's GUID to its container.
            guidOUNameMap.put(groupGUID, ouName);
            // Orchestration gets the audit and object ids, the GUID-to-container map, the object
            // type id, an empty Hashtable and the single group creation report id.
            OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(audit_id, object_id, guidOUNameMap, userObjectId, new Hashtable(), loginId, ReportsUtil.SINGLE_GROUP_CREATION_REPORT_ID, domainName, rb);
            // Orchestration runs on its own thread, and this thread goes on without waiting for
            // it.
            orchestrationTrigger.start();

            // The notification receives the group's name, the manager's DN and the container list.
            // The null argument is passed through as given.
            triggerNotifiation(audit_id, object_id, groupName, manager, null, userObjectId, ReportsUtil.SINGLE_GROUP_CREATION_REPORT_ID, domainName, rb, objectOUList);
            // Custom actions are triggered last with the same name, manager and container list as
            // the notification.
            triggerCustomAction(object_id, groupName, manager, null, userObjectId, ReportsUtil.SINGLE_GROUP_CREATION_REPORT_ID, domainName, rb, objectOUList);

        }

    }

}
