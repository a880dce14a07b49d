package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.components.MemberOfTask;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.CustomScript;
import com.adventnet.sym.adsm.security.webclient.TemplateAction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Base of the single and bulk listeners that create or modify directory objects (users, groups,
 * contacts, computers, OUs, mailboxes) from a layout. It holds the per-object state the flow fills
 * (status properties, native property lists, group lists, delayed tasks) and the steps shared by
 * every object type: turning form fields into native properties, queuing large or cross-domain
 * group changes as background tasks, prevent-deletion and send-as permissions, custom scripts and
 * error texts.
 *
 * The framework calls init, the setters and doAction once per object; bulk listeners call reInit
 * between rows, then setIsCreationSuccess, getNativeStatusProps and setStatusMsgForResponse.
 */
public class FcADMgmtListener extends FcMgmtListener {

    protected static Logger mgmtLog = Logger.getLogger("ADMangLogger");
    protected static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    /**
     * Group lists above this size are not written with the object; they go to a background
     * membership task.
     */
    protected static final int DELAYED_GROUP_LIMIT = 10000;

    /**
     * Group DNs looked up per query when a long memberOf list is loaded.
     */
    protected static final int MEMBER_OF_BATCH = 40;

    /**
     * Attributes that carry settings for the product's own steps (scripts, permissions, mailbox
     * and protection settings) rather than a directory value; they go to the native props only.
     */
    protected static final List<String> PROPS_ONLY_ATTRIBUTES = Arrays.asList(
            "customScriptDetails", "preventDeletion", "sendAs", "fullPermission", "password", "passwordType",
            "mailAlias", "mailAttribtueValue", "adminGroup", "msExchHomeServerName", "homeMDB",
            "msExchArchiveDatabaseLink", "msExchArchiveAddress", "msExchMailboxTemplateLink", "msExchUMMailBoxPolicy",
            "msExchPoliciesIncluded", "msExchPoliciesExcluded", "msExchMailboxRecipientTemplate", "targetAddress",
            "exchangePhoto", "OUName", "ouName", "name", "autoMapping", "upn", "dialIn", "linkedMasterAccount",
            "mailboxPermissions", "folderPermissions", "autoReplyState", "internalmessage", "externalmessage",
            "externalMsgState", "sDateValue", "eDateValue", "domainUsersGroupAvailable", "isDomainUsersPrimaryGroup",
            "domainUserGroupSid", "licenseList", "mfaStatus");

    /**
     * Exchange Online mailbox parameters that are applied through the online cmdlets after the
     * object is created, not written to the directory.
     */
    protected static final List<String> EXCH_ONLINE_ATTRIBUTES = Arrays.asList(
            "ForwardingAddress", "DeliverToMailboxAndForward", "RetentionPolicy", "SharingPolicy",
            "RoleAssignmentPolicy", "AutomateProcessing", "ForwardRequestsToDelegates", "BookInPolicy",
            "RequestInPolicy", "RequestOutPolicy", "ResourceDelegates", "RejectMessagesFrom",
            "AcceptMessagesOnlyFrom", "EmailAddresses");

    protected Properties nativeStatusProps = new Properties();
    protected FcNativeProperties fcNativeProperties = new FcNativeProperties();
    protected NativeError statusObject = new NativeError();
    protected boolean isBulkMgmt = false;
    protected boolean isBulkLayoutMgmt = false;
    protected boolean isMgmtBulkModification = false;
    protected boolean isSUCWorkflowMode = false;
    protected boolean isAuthorizedDomain = true;
    protected String rusMessage = "";
    protected Properties fieldValueList = new Properties();
    protected ArrayList<FcLayoutField> unAuthorizedFields = new ArrayList<>();

    /**
     * Null until a bulk listener sets it; the bulk-row methods do nothing while it is null.
     */
    protected Long objectIndexId = null;
    protected Long viewId = -1L;
    protected String objectType = "user";
    protected String fullName = "";
    protected String guid = "";
    protected String distinguishedName = "";
    protected String defaultGroupRID = "513";
    /**
     * Scope bits of the group being modified, as read from the directory by the group listener.
     */
    protected Integer groupScope = null;
    /**
     * Also filled on first use by updateDomainUsersGroupInMemberOf.
     */
    protected Properties defaultGroupProps = null;
    protected String adPrimaryGroupDN = null;
    protected String primaryGroupDN = null;

    protected ArrayList memberOfList = new ArrayList();
    protected Hashtable groupDetailsTable = new Hashtable();
    protected ArrayList toBeRemovedGroupList = new ArrayList();
    protected Hashtable<String, ArrayList<Properties>> otherDomainGroupList = new Hashtable<>();
    protected Hashtable<String, ArrayList<String>> crossDomainRemoveList = new Hashtable<>();
    protected ArrayList crossForestMembersList = new ArrayList();
    protected ArrayList crossForestMembersDNList = new ArrayList();
    protected DataObject delayedTaskDO = null;
    protected boolean hasError = false;
    protected boolean stopExecution = false;
    protected boolean isChangesFound = false;
    protected String duplicatedAttribute = "";
    protected String duplicatedDomain = "";
    protected ArrayList<Long> modifiedFieldIds = new ArrayList<>();
    protected Map<String, String> identifiedOUs = new HashMap<>();

    protected Properties permissionProps = new Properties();
    protected ArrayList fullPermissionList = new ArrayList();
    protected ArrayList addedFullPermissionList = new ArrayList();
    protected ArrayList toBeRemovedFullPermissionList = new ArrayList();
    protected ArrayList<Hashtable> removedProxyAddresses = new ArrayList<>();
    protected ArrayList existingProxyAddresses = new ArrayList();
    protected String existingTargetAddress = null;
    protected boolean msExchPoliciesExcluded = false;
    protected String photoFileError = "";

    protected Properties exchOnlineProps = new Properties();
    protected ArrayList<String> exchOnlineBookInPolicy = new ArrayList<>();
    protected ArrayList<String> exchOnlineRequestInPolicy = new ArrayList<>();
    protected ArrayList<String> exchOnlineRequestOutPolicy = new ArrayList<>();
    protected ArrayList<String> exchOnlineResourceDel = new ArrayList<>();
    protected ArrayList<String> exchOnlineRejectMsgFrom = new ArrayList<>();
    protected ArrayList<String> exchOnlineAcceptMsgFrom = new ArrayList<>();
    protected ArrayList<String> exchOnlineEmailAddresses = new ArrayList<>();

    protected Properties lyncDetails = new Properties();
    protected boolean isLyncEnabled = false;
    protected boolean isLcsEnabled = false;
    protected String rtcHomeServer = null;
    protected String lyncPoolName = null;
    protected Long lyncServerVersion = 0L;
    protected Long lcsOptionFlagsValue = 0L;
    protected ArrayList lyncAuditPropList = new ArrayList();

    protected Long userAccountControlValue = 0L;
    protected boolean cantChangePwdValue = false;
    protected boolean newCantChangePwdValue = false;
    protected boolean setCantChangePwdValue = false;
    protected boolean changePwdAtNextLogonValue = false;
    protected boolean enableAction = false;
    protected boolean disableAction = false;
    protected boolean isOUModifiedfromWF = false;

    protected ArrayList existingO365Roles = new ArrayList();
    protected ArrayList existingO365Licenses = new ArrayList();
    protected ArrayList existingO365GroupMembers = new ArrayList();
    protected ArrayList<String> essentialAttributes = new ArrayList<>();
    protected Properties configProps = new Properties();
    protected Properties ldapVsValuePropsForAudit = new Properties();
    protected DataObject auditDataObject = null;

    // ---------------------------------------------------------------- per-object state

    /**
     * Clears what one object's run leaves behind, so a bulk listener can reuse the instance for
     * the next row.
     */
    public void reInit() {
        // Not reset here, so they carry over to the next row: mode flags, objectIndexId,
        // objectType, guid, primary and default group, account-control and password flags, Lync
        // server settings, identifiedOUs, and the permission lists other than the added and
        // removed ones.
        nativeStatusProps = new Properties();
        fcNativeProperties = new FcNativeProperties();
        statusObject = new NativeError();
        rusMessage = "";
        fullName = "";
        distinguishedName = "";
        memberOfList = new ArrayList();
        groupDetailsTable = new Hashtable();
        toBeRemovedGroupList = new ArrayList();
        otherDomainGroupList = new Hashtable<>();
        crossDomainRemoveList = new Hashtable<>();
        crossForestMembersList = new ArrayList();
        crossForestMembersDNList = new ArrayList();
        delayedTaskDO = null;
        hasError = false;
        stopExecution = false;
        isChangesFound = false;
        duplicatedAttribute = "";
        duplicatedDomain = "";
        modifiedFieldIds = new ArrayList<>();
        addedFullPermissionList = new ArrayList();
        toBeRemovedFullPermissionList = new ArrayList();
        removedProxyAddresses = new ArrayList<>();
        photoFileError = "";
        exchOnlineProps = new Properties();
        exchOnlineBookInPolicy = new ArrayList<>();
        exchOnlineRequestInPolicy = new ArrayList<>();
        exchOnlineRequestOutPolicy = new ArrayList<>();
        exchOnlineResourceDel = new ArrayList<>();
        exchOnlineRejectMsgFrom = new ArrayList<>();
        exchOnlineAcceptMsgFrom = new ArrayList<>();
        exchOnlineEmailAddresses = new ArrayList<>();
        lyncDetails = new Properties();
        lyncAuditPropList = new ArrayList();
        ldapVsValuePropsForAudit = new Properties();
        auditDataObject = null;
        // Reset last, so a row counts as not done until setIsCreationSuccess runs for it.
        isCreationSuccess = false;
    }

    public Properties getNativeStatusProps() {
        return nativeStatusProps;
    }

    public boolean getIsBulkMgmt() {
        return isBulkMgmt;
    }

    public void setRusMessage(String rusMessage) {
        this.rusMessage = rusMessage;
    }

    public String getRusMessage() {
        return rusMessage;
    }

    public void setFieldValueList(Properties fieldValue) {
        this.fieldValueList = fieldValue;
    }

    public void setIsAuthorizedDomain(boolean isAuthorizedDomain) {
        this.isAuthorizedDomain = isAuthorizedDomain;
    }

    public boolean getIsAuthorizedDomain() {
        return isAuthorizedDomain;
    }

    public void setUnAuthorizedFields(ArrayList<FcLayoutField> unAuthFields) {
        // A null list becomes empty so getUnAuthFieldsErrorMsg can always iterate it.
        this.unAuthorizedFields = unAuthFields == null ? new ArrayList<FcLayoutField>() : unAuthFields;
    }

    public Long getLyncServerVersion() {
        return lyncServerVersion;
    }

    public boolean getIsCreationSuccess() {
        return isCreationSuccess;
    }

    public void setIsCreationSuccess(boolean isCreationSuccess) {
        this.isCreationSuccess = isCreationSuccess;
    }

    /**
     * The object counts as done unless its status is missing or SEVERE.
     */
    public void setIsCreationSuccess() {
        String status = nativeStatusProps == null ? null : nativeStatusProps.getProperty("CREATION_STATUS");
        // A missing status counts as not done; any status but SEVERE, WARNING included, counts as
        // done.
        setIsCreationSuccess(status != null && !status.equalsIgnoreCase("SEVERE"));
    }

    /**
     * A single-object run shows its messages as a list of ERROR_MESSAGE entries; the status turns
     * to WARNING unless it already failed.
     */
    public void setSingleUserErrorMessage(String errorMessage) {
        Object current = nativeStatusProps.get("CREATION_MESSAGE");
        // A CREATION_MESSAGE that is not a list, such as a bulk message string, is replaced by a
        // new list.
        ArrayList<Hashtable> messageList = current instanceof ArrayList ? (ArrayList<Hashtable>) current : new ArrayList<Hashtable>();
        Hashtable errorHash = new Hashtable();
        errorHash.put("ERROR_MESSAGE", errorMessage);
        messageList.add(errorHash);
        nativeStatusProps.put("CREATION_MESSAGE", messageList);
        String status = nativeStatusProps.getProperty("CREATION_STATUS");
        // A missing status also becomes WARNING; only SEVERE is kept.
        if (status == null || !status.equalsIgnoreCase("SEVERE")) {
            nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
            nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
        }
    }

    public void setStatusMsgForResponse(HttpServletRequest request) {
        request.setAttribute("statusProps", nativeStatusProps);
        request.setAttribute("rusMessage", rusMessage);
    }

    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm) {
        // The extra form layout is not used at this level; listeners that need it override this
        // overload.
        doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId);
    }

    /**
     * Keeps the call's context; each object type overrides this to run its action.
     */
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
        this.creationId = creationId;
        this.domainName = domainName;
        this.executeLayout = executeLayout;
        this.fromClientData = fromClientData;
        this.userData = userData;
        this.adData = adData;
        this.fcIamApps = fcIamApps;
        this.loginId = loginId;
    }

    /**
     * Template category of the layout being executed; the object listeners return their own.
     */
    protected Long getTemplateCategoryId() {
        // Returns -1 when no layout is set.
        return executeLayout != null ? executeLayout.getTemplateCategoryId() : Long.valueOf(-1L);
    }

    public String getActionName() {
        // Falls back to sourceAction, then to "", so task rows never get a null action name.
        return (actionName != null && !actionName.isEmpty()) ? actionName : (sourceAction != null ? sourceAction : "");
    }

    public void clearIdentifiedOUs() {
        identifiedOUs.clear();
    }

    public String getScopeFromDataLevel(int dataLevel) {
        if (dataLevel == 1) {
            return "forest";
        } else if (dataLevel == 2) {
            return "cross-forest";
        }
        // Any level other than 1 or 2 maps to "domain", 0 and negative values included.
        return "domain";
    }

    // ---------------------------------------------------------------- messages

    /**
     * Names the fields this login may not set, which the flow skipped; empty when there are none.
     */
    public String getUnAuthFieldsErrorMsg() {
        // Without a resource bundle no message is built. Fields with no display text are left out,
        // and if none remain the result is "".
        if (unAuthorizedFields == null || unAuthorizedFields.isEmpty() || rb == null) {
            return "";
        }
        StringBuilder names = new StringBuilder();
        for (FcLayoutField field : unAuthorizedFields) {
            String name = field.getAttribDisplayText();
            if (name == null || name.isEmpty()) {
                continue;
            }
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(name);
        }
        if (names.length() == 0) {
            return "";
        }
        return MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_not_authorized"), names.toString());
    }

    /**
     * Note added to a success message when part of the work was queued as a background task.
     */
    public String getSuccessMsgString() {
        // Returned only when a task was prepared and no error occurred in preparing or queuing it.
        if (delayedTaskDO != null && !delayedTaskDO.isEmpty() && !hasError && rb != null) {
            return rb.getString("admp.mgmt.delayed_task.audit_msg");
        }
        return "";
    }

    public String getErrorCodes(Object key, NativeError errHdlr) {
        StringBuilder errCodeBuilder = new StringBuilder();
        try {
            ArrayList<Hashtable> errorList = errHdlr.getErrorList(key);
            if (errorList != null) {
                for (Hashtable hashtable : errorList) {
                    String errorCode = (String) hashtable.get("ERROR_CODE");
                    if (errorCode != null) {
                        // Codes are joined by commas, as in "12,34"; a failure while reading
                        // returns the codes collected so far.
                        errCodeBuilder.append(errCodeBuilder.length() > 0 ? "," + errorCode : errorCode);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errCodeBuilder.toString();
    }

    /**
     * Reports the groups the object could not be added to, from the errors the create or modify
     * call left in statusObject.
     */
    public void setGroupErrorMessage() {
        if (statusObject == null || rb == null) {
            return;
        }
        StringBuilder groupErrors = new StringBuilder();
        // Copied, so adding the other-domain DNs leaves the native group list unchanged.
        ArrayList groups = new ArrayList(fcNativeProperties.getGroupList());
        for (ArrayList<Properties> domainGroups : otherDomainGroupList.values()) {
            for (Properties group : domainGroups) {
                groups.add(group.getProperty("DISTINGUISHED_NAME"));
            }
        }
        for (Object group : groups) {
            if (group == null) {
                continue;
            }
            // Errors in statusObject are keyed by group DN.
            String message = statusObject.getErrorMessage(group, rb);
            if (message != null && !message.isEmpty()) {
                if (groupErrors.length() > 0) {
                    groupErrors.append(", ");
                }
                groupErrors.append(StrUtil.getNameFromDN((String) group)).append(" - ").append(message);
            }
        }
        if (groupErrors.length() == 0) {
            return;
        }
        String groupError = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.err_msg_setting_group"), groupErrors.toString());
        if (isBulkMgmt) {
            // A bulk row keeps one message string, and the text is appended after a space.
            nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE", "") + " " + groupError);
            // Only SUCCESS drops to WARNING here; a missing status stays missing.
            if ("SUCCESS".equalsIgnoreCase(nativeStatusProps.getProperty("CREATION_STATUS"))) {
                nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
            }
        } else {
            setSingleUserErrorMessage(groupError);
        }
    }

    /**
     * Warns that proxy addresses were left out because other objects already hold them.
     */
    public void setDuplicateProxyAddressError() {
        StringBuilder proxyError = new StringBuilder();
        for (Hashtable hash : removedProxyAddresses) {
            if (proxyError.length() > 0) {
                proxyError.append(", ");
            }
            proxyError.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_proxy_already_exist_for_the_user"), hash.get("PROXY_ADDRESS"), hash.get("USER_NAME")));
        }
        String proxyErrorString = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.error_str.error_removed_proxy_addresses"), proxyError.toString());
        if (isBulkMgmt) {
            nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE", "") + " " + proxyErrorString);
            // Unlike the group errors, any status except SEVERE becomes WARNING here, a missing
            // one included.
            if (!"SEVERE".equalsIgnoreCase(nativeStatusProps.getProperty("CREATION_STATUS"))) {
                nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
            }
        } else {
            setSingleUserErrorMessage(proxyErrorString);
        }
    }

    // ---------------------------------------------------------------- form to native properties

    public void getProperties(boolean isModification, FcFormDataContainer formData, FcNativeProperties fcNativeProperties, Properties ldapVsValueProps, String objectClass) {
        getProperties(isModification, formData, fcNativeProperties, ldapVsValueProps, objectClass, getTemplateCategoryId());
    }

    /**
     * Turns the form's attributes into the native lists: directory values into the property list,
     * terminal-service and WinNT values into their own lists, group DNs into the same-domain group
     * list or the other-domain table, Lync and Exchange Online settings into their tables. Every
     * value also goes into the props by name; the product's own settings and the cloud account
     * attributes go there only. On creation, empty values are skipped; on
     * modification, an empty value clears the attribute. Fields set to avoid duplication are
     * checked first, and a duplicate that cannot be renamed stops the run (stopExecution).
     */
    public void getProperties(boolean isModification, FcFormDataContainer formData, FcNativeProperties fcNativeProperties, Properties ldapVsValueProps, String objectClass, Long templateCategoryId) {
        if (formData == null || fcNativeProperties == null) {
            return;
        }
        Properties props = fcNativeProperties.getProps();
        if (ldapVsValueProps != null) {
            // Caller values are copied first, so a form value with the same name overrides them.
            props.putAll(ldapVsValueProps);
        }
        Properties domainDetails = null;
        try {
            Enumeration<FcLayoutField> fields = formData.elements();
            while (fields.hasMoreElements()) {
                FcLayoutField field = fields.nextElement();
                ArrayList<FcAttributes> attributes = field.getFcAttributeList();
                if (attributes == null) {
                    continue;
                }
                for (FcAttributes attribute : attributes) {
                    String ldapName = attribute.getAttribLdapName();
                    Object value = attribute.getAttribValue();
                    if (ldapName == null) {
                        continue;
                    }
                    // Duplicate avoidance runs only on creation and only for a non-empty string
                    // value; a list value or a modification is written as given.
                    if (Boolean.TRUE.equals(field.getIsAvoidDuplication()) && !isModification && value instanceof String && !((String) value).isEmpty()) {
                        if (domainDetails == null) {
                            // Domain details are looked up once per call, on the first field that
                            // needs them.
                            domainDetails = ADHandler.getDomainDetails(domainName, loginId);
                        }
                        // The lookup may change the attribute's value in place; it is read again
                        // below.
                        Hashtable duplicates = FcExecuteFormFlow.getNewValueToAvoidDuplication(field, attribute, props, props.getProperty("OUName", ""), domainDetails, new ArrayList(), objectClass, loginId);
                        if (Boolean.TRUE.equals(duplicates.get("stopExecution"))) {
                            stopExecution = true;
                            duplicatedAttribute = field.getAttribDisplayText();
                            duplicatedDomain = (String) duplicates.get("duplicatedDomain");
                            // Returns before the snapshot at the end, so ldapVsValuePropsForAudit
                            // keeps what it held before this call and later fields are not read.
                            return;
                        }
                        // A changed value is used from here on, and its field is recorded once for
                        // updateModifiedFieldValuesinDB.
                        Object newValue = attribute.getAttribValue();
                        if (newValue != null && !newValue.equals(value)) {
                            value = newValue;
                            if (!modifiedFieldIds.contains(field.getFieldId())) {
                                modifiedFieldIds.add(field.getFieldId());
                            }
                        }
                    }
                    // A null value is skipped even on modification; only an empty string or an
                    // empty list clears an attribute.
                    if (value == null) {
                        continue;
                    }
                    boolean isEmpty = (value instanceof String && ((String) value).isEmpty())
                            || (value instanceof List && ((List) value).isEmpty());
                    if (isEmpty && !isModification) {
                        continue;
                    }
                    // Every kept value reaches props before routing, so later steps that read
                    // props also see values routed elsewhere. On modification any kept value marks
                    // a change, even one equal to the current value.
                    props.put(ldapName, value);
                    if (isModification) {
                        isChangesFound = true;
                    }
                    // Checked before the Exchange Online, Lync and group routes, so a name in
                    // PROPS_ONLY_ATTRIBUTES or a cloud attribute never reaches those lists.
                    if (PROPS_ONLY_ATTRIBUTES.contains(ldapName) || isCloudAttribute(attribute)) {
                        continue;
                    }
                    if (EXCH_ONLINE_ATTRIBUTES.contains(ldapName)) {
                        addExchOnlineValue(ldapName, value);
                        continue;
                    }
                    // The prefix match is case-sensitive; any name starting with lowercase "lync"
                    // goes to lyncDetails instead of the directory lists.
                    if (ldapName.startsWith("lync")) {
                        lyncDetails.put(ldapName, value);
                        continue;
                    }
                    if (ldapName.equalsIgnoreCase("memberOf")) {
                        addGroups(value, fcNativeProperties);
                        continue;
                    }
                    // Removal DNs are gathered without duplicates; a value that is not a list is
                    // ignored.
                    if (ldapName.equalsIgnoreCase("removeMemberOf")) {
                        if (value instanceof List) {
                            for (Object groupDN : (List) value) {
                                if (!toBeRemovedGroupList.contains(groupDN)) {
                                    toBeRemovedGroupList.add(groupDN);
                                }
                            }
                        }
                        continue;
                    }
                    // Only a group's member list is split, and what gets written is the returned
                    // list without the other-forest members.
                    if (ldapName.equalsIgnoreCase("member") && "group".equalsIgnoreCase(objectClass) && value instanceof List) {
                        value = separateCrossForestMembers((List) value);
                    }
                    Hashtable nativeHash = toNativeHash(attribute, value);
                    // Checked first and case-sensitively, so any name starting with lowercase "ts"
                    // goes to the terminal-service list, even if a later branch would also match.
                    if (ldapName.startsWith("ts")) {
                        fcNativeProperties.getTsList().add(nativeHash);
                    } else if (ldapName.equalsIgnoreCase("userFlags")) {
                        // The AND value differs only for a modification whose value is "0"; every
                        // other case sends "-1".
                        nativeHash.put("ATTRIB_AND_VALUE", (isModification && "0".equals(String.valueOf(value))) ? "-65" : "-1");
                        fcNativeProperties.getWinNTAttributeList().add(nativeHash);
                    } else if (ldapName.equalsIgnoreCase("userAccountControl")) {
                        // userAccountControl goes to the modify list, not the property list.
                        fcNativeProperties.getModifyList().add(nativeHash);
                    } else {
                        fcNativeProperties.getPropList().add(nativeHash);
                    }
                }
            }
        } catch (Exception e) {
            // A failure on one attribute ends the loop for all remaining fields; what was
            // collected so far is kept.
            mgmtLog.log(Level.SEVERE, "Exception while reading the form properties", e);
        }
        // The snapshot for the audit is taken after the loop, so renamed duplicates and caller
        // values are included.
        ldapVsValuePropsForAudit = (Properties) props.clone();
    }

    /**
     * Office 365 attributes of the form go to the props, keyed by their names, for the cloud step.
     */
    public void getO365Properties(FcFormDataContainer formData, FcNativeProperties fcNativeProperties, Properties ldapVsValueProps, String objectClass, Long templateCategoryId) {
        Properties props = fcNativeProperties.getProps();
        Enumeration<FcLayoutField> fields = formData.elements();
        while (fields.hasMoreElements()) {
            FcLayoutField field = fields.nextElement();
            if (field.getFcAttributeList() == null) {
                continue;
            }
            for (FcAttributes attribute : field.getFcAttributeList()) {
                Integer isM365 = attribute.getIsM365Selected();
                // Only attributes marked for Microsoft 365 with a non-null value are kept; each is
                // mirrored into ldapVsValueProps when one is given.
                if (attribute.getAttribLdapName() != null && attribute.getAttribValue() != null && isM365 != null && isM365.intValue() == 1) {
                    props.put(attribute.getAttribLdapName(), attribute.getAttribValue());
                    if (ldapVsValueProps != null) {
                        ldapVsValueProps.put(attribute.getAttribLdapName(), attribute.getAttribValue());
                    }
                }
            }
        }
    }

    /**
     * The attribute as the native layer takes it, with the value to write; unset fields are left
     * out, since a Hashtable holds no nulls.
     */
    protected static Hashtable toNativeHash(FcAttributes attribute, Object value) {
        Hashtable nativeHash = new Hashtable();
        putIfSet(nativeHash, "ATTRIB_ID", attribute.getAttribId());
        putIfSet(nativeHash, "ATTRIB_LDAP_NAME", attribute.getAttribLdapName());
        putIfSet(nativeHash, "ATTRIB_COLUMN_NAME", attribute.getAttribColumnName());
        putIfSet(nativeHash, "ATTRIB_DISP_NAME", attribute.getAttribDisplayName());
        putIfSet(nativeHash, "BULK_LAYOUT_TABLE_NAME", attribute.getBulkLayoutTableName());
        putIfSet(nativeHash, "ATTRIB_DATA_TYPE", attribute.getAttribDataType());
        putIfSet(nativeHash, "DATA_HANDLER_TYPE", attribute.getDataHandlerType());
        putIfSet(nativeHash, "RELATIONAL_TYPE", attribute.getRelationalType());
        putIfSet(nativeHash, "DW_CONTROL_CODE", attribute.getDWControlCode());
        // Null becomes "" because a Hashtable cannot hold null.
        nativeHash.put("ATTRIB_VALUE", value == null ? "" : value);
        // A non-list value counts as one, even an empty string; a list counts its elements, so an
        // empty list gives 0.
        nativeHash.put("ATTRIB_VALUE_COUNT", Long.valueOf(value instanceof List ? ((List) value).size() : 1L));
        return nativeHash;
    }

    /**
     * Attributes of the Microsoft 365 or Google Workspace account are applied by the cloud steps,
     * never written to the directory.
     */
    private static boolean isCloudAttribute(FcAttributes attribute) {
        Integer isM365 = attribute.getIsM365Selected();
        Integer isGApps = attribute.getISGappsSelected();
        return (isM365 != null && isM365.intValue() == 1) || (isGApps != null && isGApps.intValue() == 1);
    }

    private static void putIfSet(Hashtable hash, String key, Object value) {
        if (value != null) {
            hash.put(key, value);
        }
    }

    private void addExchOnlineValue(String ldapName, Object value) {
        if (value == null) {
            return;
        }
        ArrayList<String> list = null;
        switch (ldapName) {
            case "BookInPolicy": list = exchOnlineBookInPolicy; break;
            case "RequestInPolicy": list = exchOnlineRequestInPolicy; break;
            case "RequestOutPolicy": list = exchOnlineRequestOutPolicy; break;
            case "ResourceDelegates": list = exchOnlineResourceDel; break;
            case "RejectMessagesFrom": list = exchOnlineRejectMsgFrom; break;
            case "AcceptMessagesOnlyFrom": list = exchOnlineAcceptMsgFrom; break;
            case "EmailAddresses": list = exchOnlineEmailAddresses; break;
            default:
                // Boolean.valueOf gives true only for "true" in any case; every other string
                // becomes false.
                if (ldapName.equals("AutomateProcessing") && value instanceof String) {
                    value = Boolean.valueOf((String) value);
                }
                exchOnlineProps.put(ldapName, value);
                return;
        }
        // Values are appended, so these lists grow across calls until reInit. A single empty value
        // is skipped, but empty items inside a list are kept.
        if (value instanceof List) {
            for (Object item : (List) value) {
                list.add(String.valueOf(item));
            }
        } else if (!String.valueOf(value).isEmpty()) {
            list.add(String.valueOf(value));
        }
    }

    /**
     * Same-domain groups go to the native group list; groups of other domains are looked up and
     * kept per domain for the cross-domain step.
     */
    private void addGroups(Object value, FcNativeProperties fcNativeProperties) {
        if (!(value instanceof List)) {
            return;
        }
        ArrayList<String> groupList = fcNativeProperties.getGroupList();
        ArrayList otherDomainDNs = new ArrayList();
        for (Object item : (List) value) {
            String groupDN = String.valueOf(item).trim();
            // Blank entries, the "-" entry and the object's own DN are skipped, so the object is
            // never made a member of itself.
            if (groupDN.isEmpty() || groupDN.equals("-") || groupDN.equalsIgnoreCase(distinguishedName)) {
                continue;
            }
            String groupDomain = DomainUtil.getDomainNamefromDN(groupDN);
            // A DN whose domain cannot be read is treated as same-domain.
            if (groupDomain == null || groupDomain.equalsIgnoreCase(domainName)) {
                if (!groupList.contains(groupDN)) {
                    groupList.add(groupDN);
                }
            } else {
                otherDomainDNs.add(groupDN);
            }
        }
        if (otherDomainDNs.isEmpty()) {
            return;
        }
        // Looked up with the cross-forest scope so groups of other forests are found too. The
        // result is keyed by lower-cased DN, which is why the lookup below lower-cases.
        Hashtable groupProps = GroupHandler.getGroupsPropFromDN(domainName, loginId, otherDomainDNs, "cross-forest");
        for (Object item : otherDomainDNs) {
            String groupDN = (String) item;
            Properties prop = (Properties) groupProps.get(groupDN.toLowerCase());
            // A DN the lookup did not return is dropped without a message.
            if (prop == null) {
                continue;
            }
            String groupDomain = prop.getProperty("DOMAIN_NAME");
            ArrayList<Properties> list = otherDomainGroupList.get(groupDomain);
            if (list == null) {
                list = new ArrayList<>();
                otherDomainGroupList.put(groupDomain, list);
            }
            list.add(prop);
            // The same list object is stored in both tables, so later additions show in both.
            fcNativeProperties.getOtherDomainGroupList().put(groupDomain, list);
        }
    }

    /**
     * Members that sit in another forest cannot be written as member DNs; they are kept in
     * crossForestMembersList and added through foreign security principals after creation.
     */
    private ArrayList separateCrossForestMembers(List members) {
        ArrayList sameForest = new ArrayList();
        Long forestId = null;
        try {
            forestId = ForestHandler.getForestId(domainName);
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Forest of " + domainName + " is not known", e);
        }
        for (Object member : members) {
            String memberDN = String.valueOf(member);
            String memberDomain = DomainUtil.getDomainNamefromDN(memberDN);
            boolean otherForest = false;
            // Forests are compared only when the object's forest is known and the member's domain
            // differs. Otherwise, or when the member's forest lookup fails, the member is kept as
            // same-forest.
            if (forestId != null && memberDomain != null && !memberDomain.equalsIgnoreCase(domainName)) {
                try {
                    Long memberForest = ForestHandler.getForestId(memberDomain);
                    otherForest = memberForest != null && !memberForest.equals(forestId);
                } catch (Exception e) {
                    otherForest = false;
                }
            }
            if (otherForest) {
                crossForestMembersList.add(memberDN);
            } else {
                sameForest.add(memberDN);
            }
        }
        return sameForest;
    }

    /**
     * Custom (non-layout) attributes as native hashes, applied in a separate modify after the
     * object exists. On modification an empty value clears the attribute.
     */
    public ArrayList<Hashtable> getCustomAttribsProperties(FcFormDataContainer customFieldsContainer, boolean isModification, Properties ldapVsValueProps, String objectClass) {
        ArrayList<Hashtable> customList = new ArrayList<>();
        if (customFieldsContainer == null) {
            return customList;
        }
        Enumeration<FcLayoutField> fields = customFieldsContainer.elements();
        while (fields.hasMoreElements()) {
            FcLayoutField field = fields.nextElement();
            if (field.getFcAttributeList() == null) {
                continue;
            }
            for (FcAttributes attribute : field.getFcAttributeList()) {
                Object value = attribute.getAttribValue();
                boolean isEmpty = value == null || (value instanceof String && ((String) value).isEmpty())
                        || (value instanceof List && ((List) value).isEmpty());
                // On creation empty values are skipped; on modification even a null value goes in,
                // written as "".
                if (isEmpty && !isModification) {
                    continue;
                }
                customList.add(toNativeHash(attribute, value));
                // ldapVsValueProps gets only non-null values, so an attribute cleared with null
                // does not show there.
                if (ldapVsValueProps != null && value != null) {
                    ldapVsValueProps.put(attribute.getAttribLdapName(), value);
                }
            }
        }
        return customList;
    }

    /**
     * True when the form holds a field with an attribute of that name that carries a value.
     */
    public boolean isFieldModified(String ldapName, FcFormDataContainer container) {
        if (container == null) {
            return false;
        }
        Enumeration<FcLayoutField> fields = container.elements();
        while (fields.hasMoreElements()) {
            FcLayoutField field = fields.nextElement();
            if (field == null || field.getFcAttributeList() == null) {
                continue;
            }
            for (FcAttributes attribute : field.getFcAttributeList()) {
                // The name match ignores case, and any non-null value counts, an empty string
                // included.
                if (ldapName.equalsIgnoreCase(attribute.getAttribLdapName()) && attribute.getAttribValue() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- directory steps

    /**
     * Adds ("add") or removes ("delete") the deny-delete entry for Everyone on the object.
     */
    public void updatePreventDeletion(String objectDN, String operation) throws LocalizedException {
        Hashtable aceHash = new Hashtable();
        aceHash.put("ACCESS_MASK", 65600L);
        aceHash.put("PERMISSION_STRING", "Delete,Delete Subtree");
        aceHash.put("INHERIT_TYPE_FLAG", 0L);
        aceHash.put("ACE_TYPE", 1L);
        aceHash.put("ACE_ID", 1L);
        // Passed through unchanged; the caller chooses "add" or "delete".
        aceHash.put("operation", operation);
        delegateToEveryone(aceHash, objectDN);
    }

    /**
     * Denies Everyone "delete all child" on the parent, which prevent-deletion needs there too.
     */
    public void updateParent(String parentDN) throws LocalizedException {
        Hashtable aceHash = new Hashtable();
        aceHash.put("ACCESS_MASK", 2L);
        aceHash.put("PERMISSION_STRING", "Delete all child");
        aceHash.put("INHERIT_TYPE_FLAG", 0L);
        aceHash.put("ACE_TYPE", 1L);
        aceHash.put("ACE_ID", 1L);
        // The parent entry is only ever added here, never removed.
        aceHash.put("operation", "add");
        delegateToEveryone(aceHash, parentDN);
    }

    private void delegateToEveryone(Hashtable aceHash, String objectDN) throws LocalizedException {
        ArrayList everyOneTrusteeList = new ArrayList();
        // The only trustee is Everyone, by its well-known SID.
        everyOneTrusteeList.add("S-1-1-0");
        ArrayList aceList = new ArrayList();
        aceList.add(aceHash);
        try {
            ADHandler.delegateTemplate(domainName, loginId, aceList, everyOneTrusteeList, objectDN);
        } catch (LocalizedException le) {
            throw le;
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Could not set deletion protection on " + objectDN, e);
        }
    }

    /**
     * Grants or revokes Send As for each SID on the object; the result maps each SID to its
     * native result code.
     */
    public Hashtable updateSendAsAttribute(ArrayList sidList, String objectDN, String operation) {
        Hashtable resultSendAs = new Hashtable();
        ArrayList nativeResult = new ArrayList();
        try {
            Hashtable aceHash = new Hashtable();
            aceHash.put("ACCESS_MASK", 256L);
            aceHash.put("PERMISSION_GUID", "{ab721a54-1e2f-11d0-9819-00aa0040529b}");
            aceHash.put("INHERIT_TYPE_FLAG", 2L);
            aceHash.put("ACE_ID", 1L);
            aceHash.put("ACE_TYPE", 5L);
            aceHash.put("operation", operation);
            ArrayList aceList = new ArrayList();
            aceList.add(aceHash);
            nativeResult = ADHandler.delegateTemplate(domainName, loginId, aceList, sidList, objectDN);
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Could not update Send As on " + objectDN, e);
        }
        // Results are paired with SIDs by position and stop at the shorter list. If the native
        // call throws, the result is empty. A missing code is stored as "0".
        for (int i = 0; nativeResult != null && i < nativeResult.size() && i < sidList.size(); i++) {
            Hashtable resultProp = (Hashtable) nativeResult.get(i);
            Object code = resultProp.get(1L);
            resultSendAs.put(sidList.get(i), code == null ? "0" : code.toString());
        }
        return resultSendAs;
    }

    /**
     * Turns the failed Send As results into one message, appended to prevErrorMsg when given.
     */
    public String getErrorStringForSendAs(Hashtable resultHash, String prevErrorMsg) {
        ArrayList<String> errorList = new ArrayList<>();
        Enumeration keys = resultHash.keys();
        while (keys.hasMoreElements()) {
            Object sid = keys.nextElement();
            int resultCode;
            try {
                // Codes that are not numbers are skipped; a code of 0 is success.
                resultCode = Integer.parseInt(String.valueOf(resultHash.get(sid)));
            } catch (NumberFormatException e) {
                continue;
            }
            if (resultCode != 0) {
                String errorString = TemplateAction.getErrorCodeString(resultCode);
                // Each distinct error text appears once in the message, however many SIDs hit it.
                if (!errorList.contains(errorString)) {
                    errorList.add(errorString);
                }
                mgmtLog.log(Level.INFO, "Error while updating Send As for " + sid + " - " + rb.getString(errorString));
            }
        }
        if (errorList.isEmpty()) {
            return prevErrorMsg;
        }
        // With no earlier message the result is the Send As prefix followed directly by the
        // errors, so errors A and B give prefix + "A, B". With an earlier message "X" they give
        // "X, A, B".
        StringBuilder result = new StringBuilder(prevErrorMsg == null || prevErrorMsg.isEmpty() ? rb.getString("admp.ad_mgmt.create_user.error_send_as") : prevErrorMsg);
        for (int i = 0; i < errorList.size(); i++) {
            if (i > 0 || (prevErrorMsg != null && !prevErrorMsg.isEmpty())) {
                result.append(", ");
            }
            result.append(rb.getString(errorList.get(i)));
        }
        return result.toString();
    }

    /**
     * Full mailbox access entries for the native call; grant (true) or revoke (false) for each DN.
     */
    public ArrayList setFullPermissionToNative(ArrayList dnList, boolean isAdd) {
        ArrayList mailBoxRights = new ArrayList();
        if (dnList == null) {
            return mailBoxRights;
        }
        for (Object dn : dnList) {
            // A DN with no SID is skipped, so the result can be shorter than dnList.
            String sid = UserMgmtUtil.getSIDFromDN(domainName, String.valueOf(dn));
            if (sid == null || sid.isEmpty()) {
                continue;
            }
            Properties prop = new Properties();
            prop.put("DN", sid);
            prop.put("ACCESS_MASK", 1L);
            prop.put("INHERIT_TYPE_FLAG", 2L);
            prop.put("ACE_TYPE", isAdd ? 0L : 1L);
            prop.put("operation", isAdd ? "add" : "delete");
            mailBoxRights.add(prop);
        }
        return mailBoxRights;
    }

    /**
     * Names of the mailbox rights whose bits are all set in the mask, comma separated.
     */
    public String getStringFromMaskIDs(String mask) {
        long maskValue;
        try {
            maskValue = Long.parseLong(mask.trim());
        } catch (NumberFormatException e) {
            // A mask that is not a number is returned as given.
            return mask;
        }
        Hashtable<Long, String> maskMap = UserPermissionsHandler.getInstance().getAccessMaskMap("mailBox");
        StringBuilder names = new StringBuilder();
        if (maskMap != null) {
            ArrayList<Long> masks = new ArrayList<>(maskMap.keySet());
            // Sorted, so the names come out in ascending mask order every time.
            java.util.Collections.sort(masks);
            for (Long id : masks) {
                // A right matches only when all of its bits are set. A zero id is skipped because
                // it would match any mask. For example, mask "3" with rights 1, 2 and 4 names
                // rights 1 and 2.
                if (id != null && id.longValue() != 0 && (maskValue & id.longValue()) == id.longValue()) {
                    if (names.length() > 0) {
                        names.append(",");
                    }
                    String name = maskMap.get(id);
                    names.append(rb != null ? rb.getString(name) : name);
                }
            }
        }
        // A mask that matches no right also comes back unchanged.
        return names.length() > 0 ? names.toString() : mask;
    }

    /**
     * Drops from the proxyAddresses entry of propsList every address another object already
     * holds, and records it in removedProxyAddresses with that object's name.
     */
    public void removeProxyAddressesWithUserName(String userName, ArrayList<Hashtable> propsList) {
        try {
            for (Hashtable hash : propsList) {
                if (!"proxyAddresses".equalsIgnoreCase((String) hash.get("ATTRIB_LDAP_NAME")) || !(hash.get("ATTRIB_VALUE") instanceof List)) {
                    continue;
                }
                List addresses = (List) hash.get("ATTRIB_VALUE");
                if (addresses.isEmpty()) {
                    continue;
                }
                // The filter excludes objects named userName and matches an address under any
                // prefix. "smtp:abc" becomes (proxyAddresses=*:abc), so a holder with "SMTP:abc"
                // is found.
                StringBuilder filter = new StringBuilder("(&(objectClass=*)(!(name=" + CommonUtil.escapeSpecialCharacters(userName) + "))(|");
                for (Object address : addresses) {
                    String value = String.valueOf(address);
                    int colon = value.indexOf(':');
                    filter.append("(proxyAddresses=*:").append(CommonUtil.escapeSpecialCharacters(colon >= 0 ? value.substring(colon + 1) : value)).append(")");
                }
                filter.append("))");
                ArrayList attribList = new ArrayList();
                attribList.add("name");
                attribList.add("proxyAddresses");
                Properties domainDetails = ADHandler.getDomainDetails(domainName, loginId);
                // Searched from the root domain naming context, not only this domain's.
                ArrayList holders = ADHandler.getObjectsWithOutListenerFromGC(domainDetails, (String) domainDetails.get("ROOT_DOMAIN_NAMING_CONTEXT"), attribList, filter.toString());
                if (holders == null) {
                    continue;
                }
                for (Object holderObj : holders) {
                    Hashtable holder = (Hashtable) holderObj;
                    ArrayList held = (ArrayList) holder.get("proxyAddresses");
                    if (held == null) {
                        continue;
                    }
                    Object names = holder.get("name");
                    // The name may come back as a list; its first value is used.
                    String holderName = names instanceof List && !((List) names).isEmpty() ? String.valueOf(((List) names).get(0)) : String.valueOf(names);
                    // Removing through the iterator shortens the list held in the hash itself, so
                    // the native layer gets the reduced list.
                    for (Iterator it = addresses.iterator(); it.hasNext();) {
                        String address = String.valueOf(it.next());
                        for (Object heldAddress : held) {
                            String heldValue = String.valueOf(heldAddress);
                            // Prefixes are ignored on both sides and the match is
                            // case-insensitive. With no colon, indexOf gives -1, so +1 compares
                            // the whole value.
                            if (heldValue.substring(heldValue.indexOf(':') + 1).equalsIgnoreCase(address.substring(address.indexOf(':') + 1))) {
                                it.remove();
                                Hashtable removed = new Hashtable();
                                removed.put("PROXY_ADDRESS", address);
                                removed.put("USER_NAME", holderName);
                                removedProxyAddresses.add(removed);
                                break;
                            }
                        }
                    }
                }
                // The count follows the shortened list; three addresses with one held elsewhere
                // leave 2.
                hash.put("ATTRIB_VALUE_COUNT", Long.valueOf(addresses.size()));
            }
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Could not check proxy addresses of " + userName, e);
        }
    }

    /**
     * Removes the object from a group of another domain; returns the group's name when that
     * fails, else "".
     */
    public String removeCrossDomainMemberShip(String groupDomainName, ArrayList groupList, String groupDN, String objectDN, boolean isCrossForest) {
        String errorMessage = "";
        Properties p = new Properties();
        if (isCrossForest) {
            String sid = UserMgmtUtil.getSIDFromDN(domainName, objectDN);
            // Across forests the member is the object's foreign security principal in the group's
            // domain, named by the object's SID.
            p.put("ATTRIB_VALUE", "CN=" + sid + ",CN=ForeignSecurityPrincipals," + DomainUtil.getDefaultNamingContext(groupDomainName));
        } else {
            p.put("ATTRIB_VALUE", objectDN);
        }
        p.put("ATTRIB_VALUE_COUNT", 1L);
        p.put("DATA_HANDLER_TYPE", 3L);
        p.put("ATTRIB_LDAP_NAME", "member");
        p.put("DW_CONTROL_CODE", 4L);
        ArrayList list = new ArrayList();
        list.add(p);
        Properties groupProp = UserMgmtUtil.getPropertiesfromDN(groupDN, groupList);
        String groupSid = null;
        if (groupProp != null) {
            groupSid = groupProp.getProperty("SID_STRING");
            if (groupSid == null && groupProp.get("objectRID") != null) {
                groupSid = UserMgmtUtil.getGroupSIDfromRID((String) groupProp.get("objectRID"), groupList);
            }
        }
        // Without a group SID nothing is changed and "" is returned, the same as on success.
        if (groupSid == null) {
            return errorMessage;
        }
        try {
            ADHandlerForMgmt.modifyGroup(groupDomainName, loginId, groupSid, groupDN, list, null);
        } catch (LocalizedException le) {
            mgmtLog.log(Level.WARNING, "Could not remove " + objectDN + " from " + groupDN, le);
            // Only a LocalizedException names the group for the caller; other failures are logged
            // and return "".
            errorMessage = StrUtil.getNameFromDN(groupDN);
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Could not remove " + objectDN + " from " + groupDN, e);
        }
        return errorMessage;
    }

    /**
     * Adds the members of other forests to the group through foreign security principals; their
     * principal DNs are kept in crossForestMembersDNList for the audit.
     */
    public void addCrossForestMembers(String groupDN, Properties statusProps, boolean isModification) {
        ArrayList list = new ArrayList();
        String defaultNC = DomainUtil.getDefaultNamingContext(domainName);
        for (Object member : crossForestMembersList) {
            String memberDN = String.valueOf(member);
            String memberDomain = DomainUtil.getDomainNamefromDN(memberDN);
            String sid = UserMgmtUtil.getSIDFromDN(memberDomain, memberDN);
            if (sid == null || sid.isEmpty()) {
                continue;
            }
            // The principal is placed under this domain's naming context, the domain whose group
            // is modified below.
            String fspDN = "CN=" + sid + ",CN=ForeignSecurityPrincipals," + defaultNC;
            Properties p = new Properties();
            p.put("ATTRIB_VALUE", fspDN);
            p.put("ATTRIB_VALUE_COUNT", 1L);
            p.put("DATA_HANDLER_TYPE", 3L);
            p.put("ATTRIB_LDAP_NAME", "member");
            p.put("DW_CONTROL_CODE", 3L);
            list.add(p);
            // Recorded before the write, so the audit list is filled even when the write fails;
            // members without a SID are left out.
            crossForestMembersDNList.add(fspDN);
        }
        if (list.isEmpty()) {
            return;
        }
        try {
            String groupSid = UserMgmtUtil.getSIDFromDN(domainName, groupDN);
            ADHandlerForMgmt.modifyGroup(domainName, loginId, groupSid, groupDN, list, null);
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Could not add cross-forest members to " + groupDN, e);
            String message = e instanceof LocalizedException && rb != null ? ((LocalizedException) e).getMessage(rb) : e.getMessage();
            // Status props passed in by the caller, or any bulk row, get the text appended; the
            // single run's own props get it as a list entry.
            if (isBulkMgmt || statusProps != nativeStatusProps) {
                statusProps.setProperty("CREATION_MESSAGE", statusProps.getProperty("CREATION_MESSAGE", "") + " " + message);
                statusProps.setProperty("CREATION_STATUS", "WARNING");
            } else {
                setSingleUserErrorMessage(message);
            }
        }
    }

    /**
     * Runs the template's custom script for the object and returns its output; "" when the
     * script is off or empty.
     */
    public String customScriptExecution(Properties customScriptProps) {
        String result = "";
        if (customScriptProps == null) {
            return result;
        }
        Object enabled = customScriptProps.get("SCRIPT_ENABLED");
        // Only an explicit value other than "true" turns the script off; a missing SCRIPT_ENABLED
        // runs it.
        if (enabled != null && !Boolean.parseBoolean(String.valueOf(enabled))) {
            return result;
        }
        String scriptCommand = (String) customScriptProps.get("SCRIPT_COMMAND");
        if (scriptCommand == null || scriptCommand.trim().isEmpty()) {
            return result;
        }
        Object wait = customScriptProps.get("MAX_WAIT_TIME");
        // Without MAX_WAIT_TIME the wait defaults to 5.
        Long maxWaitTime = wait == null ? 5L : Long.valueOf(String.valueOf(wait));
        try {
            JSONObject auditProps = new JSONObject();
            auditProps.put("OBJECT_NAME", customScriptProps.getProperty("OBJECT_NAME", ""));
            CustomScript customScript = new CustomScript(rb, maxWaitTime, scriptCommand, false, null, sourceAction, auditProps);
            result = customScript.runThread();
            if (result != null && result.indexOf("All rights reserved.") != -1) {
                // Keeps only what follows the banner text; 20 is the length of "All rights
                // reserved.".
                result = result.substring(result.indexOf("All rights reserved.") + 20);
            }
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Custom script failed", e);
        }
        // A null output is returned as "".
        return result == null ? "" : result;
    }

    // ---------------------------------------------------------------- delayed tasks

    public void processDelayTasks(FcNativeProperties fcNativeProperties) {
        processDelayTasks(fcNativeProperties, new Properties());
    }

    /**
     * Moves group changes out of the direct write: more than DELAYED_GROUP_LIMIT groups go to a
     * membership task, groups of other domains always to a cross-domain task. The task finds the
     * object by objDN, cn or samName from delayTaskProps, whichever are given. The rows are kept in
     * delayedTaskDO and queued by addDelayedTask once the audit object exists.
     */
    public void processDelayTasks(FcNativeProperties fcNativeProperties, Properties delayTaskProps) {
        try {
            // Each call starts a new data object, so tasks prepared by an earlier call on this
            // instance are dropped; nothing is stored until addDelayedTask queues it.
            delayedTaskDO = CommonUtil.getPersistence().constructDataObject();
            String objectDN = delayTaskProps.getProperty("objDN");
            // The object name comes from the DN when given, else from cn, else from samName, else
            // "".
            String objectName = objectDN != null ? StrUtil.getNameFromDN(objectDN) : delayTaskProps.getProperty("cn", delayTaskProps.getProperty("samName", ""));
            ArrayList<String> groupList = fcNativeProperties.getGroupList();
            // Either list above the limit moves both the adds and the removes to one membership
            // task. For example, 10,001 groups to add and 3 to remove both go to the task, while
            // exactly 10,000 to add stay in the direct write.
            if (groupList.size() > DELAYED_GROUP_LIMIT || toBeRemovedGroupList.size() > DELAYED_GROUP_LIMIT) {
                Long taskId = addTaskRow(1, objectDN, objectName, delayTaskProps);
                addMultiInput(taskId, "ADD_GROUPS", groupList);
                // Cleared once recorded, so the direct write that follows does not also apply
                // these groups; the removes are cleared the same way just below.
                groupList.clear();
                addMultiInput(taskId, "REMOVE_GROUPS", toBeRemovedGroupList);
                toBeRemovedGroupList.clear();
            }
            // Groups of other domains are queued whatever their count; a single one is enough to
            // create this task.
            if (!otherDomainGroupList.isEmpty() || !crossDomainRemoveList.isEmpty()) {
                Long taskId = addTaskRow(2, objectDN, objectName, delayTaskProps);
                ArrayList addDNs = new ArrayList();
                for (ArrayList<Properties> groups : otherDomainGroupList.values()) {
                    for (Properties group : groups) {
                        addDNs.add(group.getProperty("DISTINGUISHED_NAME"));
                    }
                }
                addMultiInput(taskId, "ADD_GROUPS", addDNs);
                addDomainsInput(taskId, "ADD_DOMAINS", otherDomainGroupList.keySet());
                ArrayList removeDNs = new ArrayList();
                for (ArrayList<String> groups : crossDomainRemoveList.values()) {
                    removeDNs.addAll(groups);
                }
                addMultiInput(taskId, "REMOVE_GROUPS", removeDNs);
                addDomainsInput(taskId, "REMOVE_DOMAINS", crossDomainRemoveList.keySet());
                // Both tables are cleared, the one in fcNativeProperties included, because it
                // holds the same list objects that addGroups put in otherDomainGroupList.
                otherDomainGroupList.clear();
                fcNativeProperties.getOtherDomainGroupList().clear();
                crossDomainRemoveList.clear();
            }
        } catch (Exception e) {
            // Setting hasError keeps getSuccessMsgString from reporting queued work.
            hasError = true;
            mgmtLog.log(Level.SEVERE, "Could not prepare the background tasks", e);
        }
    }

    private Long addTaskRow(int taskComponentId, String objectDN, String objectName, Properties delayTaskProps) throws Exception {
        Row r = new Row("ADSMBackgroundTaskQueue");
        r.set("LOGIN_ID", loginId);
        r.set("SOURCE_ACTION", "admp.mgmt.delayed_task.mgmt_task");
        r.set("ACTION_NAME", getActionName());
        r.set("DOMAIN_NAME", domainName);
        r.set("TASK_ID", taskComponentId);
        delayedTaskDO.addRow(r);
        // Generated ids are filled now because the input rows added next need TASK_QUEUE_ID to
        // point at this task row.
        DataAccess.fillGeneratedValues(delayedTaskDO);
        Long taskId = (Long) r.get("TASK_QUEUE_ID");
        if (objectDN != null && !objectDN.isEmpty()) {
            DelayedTaskUtil.addInputrow(delayedTaskDO, taskId, "distinguishedName", objectDN);
        }
        if (delayTaskProps.getProperty("cn") != null) {
            DelayedTaskUtil.addInputrow(delayedTaskDO, taskId, "cn", delayTaskProps.getProperty("cn"));
        }
        if (delayTaskProps.getProperty("samName") != null) {
            DelayedTaskUtil.addInputrow(delayedTaskDO, taskId, "sAMAccountName", delayTaskProps.getProperty("samName"));
        }
        DelayedTaskUtil.addInputrow(delayedTaskDO, taskId, "OBJECT_NAME", objectName == null ? "" : objectName);
        // Holds the reportId field as it is at preparation time; addDelayedTask overwrites this
        // value when it is given a non-null report id.
        DelayedTaskUtil.addInputrow(delayedTaskDO, taskId, "REPORT_ID", String.valueOf(reportId));
        return taskId;
    }

    private void addMultiInput(Long taskId, String name, List values) throws Exception {
        if (values == null || values.isEmpty()) {
            return;
        }
        Row r = new Row("BackgroundTaskInputDetails");
        r.set("TASK_QUEUE_ID", taskId);
        r.set("ATTRIB_NAME", name);
        // For a multi-valued input VALUE carries the count, and each value gets its own
        // BackgroundTaskMultiInputDetails row; three groups give a VALUE of "3" and three child
        // rows.
        r.set("VALUE", String.valueOf(values.size()));
        r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
        delayedTaskDO.addRow(r);
        // Fills TASK_INPUT_ID so the child rows below can reference this input row.
        DataAccess.fillGeneratedValues(delayedTaskDO);
        Long inputId = (Long) r.get("TASK_INPUT_ID");
        for (Object value : values) {
            Row multi = new Row("BackgroundTaskMultiInputDetails");
            multi.set("TASK_INPUT_ID", inputId);
            multi.set("VALUE", String.valueOf(value));
            delayedTaskDO.addRow(multi);
        }
    }

    private void addDomainsInput(Long taskId, String name, java.util.Set<String> domains) throws Exception {
        if (domains.isEmpty()) {
            return;
        }
        Row r = new Row("BackgroundTaskInputDetails");
        r.set("TASK_QUEUE_ID", taskId);
        r.set("ATTRIB_NAME", name);
        // Domain names are joined into one comma-separated value; two domains d1 and d2 give
        // "d1,d2".
        r.set("VALUE", String.join(",", domains));
        r.set("IS_MULTIPLE_VALUE", Boolean.FALSE);
        delayedTaskDO.addRow(r);
    }

    /**
     * Queues the prepared background tasks under the audit object of this run.
     */
    public void addDelayedTask(Long objectId, Integer reportId) {
        if (delayedTaskDO == null || delayedTaskDO.isEmpty()) {
            return;
        }
        try {
            Iterator itr = delayedTaskDO.getRows("ADSMBackgroundTaskQueue");
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                r.set("OBJECT_ID", objectId);
                // The queue time is stamped in epoch milliseconds when the task is handed over,
                // not when it was prepared.
                r.set("QUEUED_TIME", System.currentTimeMillis());
            }
            if (reportId != null) {
                Iterator inputs = delayedTaskDO.getRows("BackgroundTaskInputDetails", new Criteria(Column.getColumn("BackgroundTaskInputDetails", "ATTRIB_NAME"), "REPORT_ID", 0));
                while (inputs.hasNext()) {
                    ((Row) inputs.next()).set("VALUE", reportId.toString());
                }
            }
            // All prepared rows, membership and cross-domain alike, go to the queue as one
            // MemberOfTask.
            DelayedTask task = new MemberOfTask(delayedTaskDO);
            BGTaskUtil.addToQueue(task);
        } catch (Exception e) {
            hasError = true;
            mgmtLog.log(Level.SEVERE, "Could not queue the background tasks", e);
        }
    }

    // ---------------------------------------------------------------- bulk result rows

    /**
     * Bulk table and column of the form's attribute with that LDAP name, or null.
     */
    private FcAttributes getBulkAttribute(String ldapName) {
        if (fromClientData == null) {
            return null;
        }
        Enumeration<FcLayoutField> fields = fromClientData.elements();
        while (fields.hasMoreElements()) {
            FcLayoutField field = fields.nextElement();
            if (field.getFcAttributeList() == null) {
                continue;
            }
            for (FcAttributes attribute : field.getFcAttributeList()) {
                String table = attribute.getBulkLayoutTableName();
                if (ldapName.equalsIgnoreCase(attribute.getAttribLdapName()) && table != null && !table.isEmpty()) {
                    return attribute;
                }
            }
        }
        return null;
    }

    private Criteria resultCriteria(String table) {
        Criteria criteria = new Criteria(Column.getColumn(table, "OBJECT_INDEX_ID"), objectIndexId, 0);
        return criteria.and(new Criteria(Column.getColumn(table, "OBJECT_INDEX_TYPE"), FcExecuteActionConstants.resultDataId, 0));
    }

    private void addMemberOfRow(DataObject dataObj, FcAttributes attribute, String groupDN) throws Exception {
        String table = attribute.getBulkLayoutTableName();
        Criteria existing = resultCriteria(table).and(new Criteria(Column.getColumn(table, attribute.getAttribColumnName()), groupDN, 0));
        // A group already recorded for this object is not added twice.
        if (dataObj.getRows(table, existing).hasNext()) {
            return;
        }
        Row row = new Row(table);
        row.set("OBJECT_INDEX_ID", objectIndexId);
        row.set("OBJECT_INDEX_TYPE", FcExecuteActionConstants.resultDataId);
        row.set(attribute.getAttribColumnName(), groupDN);
        dataObj.addRow(row);
    }

    /**
     * Records in the bulk result rows the groups the object was added to.
     */
    public void updateMemberOfEntries(DataObject dataObj, ArrayList groupList, Hashtable otherDomainGroups) {
        FcAttributes attribute = getBulkAttribute("memberOf");
        if (attribute == null || objectIndexId == null) {
            return;
        }
        try {
            if (groupList != null) {
                for (Object groupDN : groupList) {
                    addMemberOfRow(dataObj, attribute, String.valueOf(groupDN));
                }
            }
            if (otherDomainGroups != null) {
                for (Object groups : otherDomainGroups.values()) {
                    for (Object group : (List) groups) {
                        String dn = group instanceof Properties ? ((Properties) group).getProperty("DISTINGUISHED_NAME") : String.valueOf(group);
                        if (dn != null) {
                            addMemberOfRow(dataObj, attribute, dn);
                        }
                    }
                }
            }
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Could not record the groups of object " + objectIndexId, e);
        }
    }

    /**
     * Bulk runs whose groups went to a background task: the stored result rows get the groups
     * written directly and the ones queued.
     */
    public void updateBulkMemberOfEntries(ArrayList groupList, Hashtable otherDomainGroups) {
        FcAttributes attribute = getBulkAttribute("memberOf");
        if (attribute == null || objectIndexId == null) {
            return;
        }
        try {
            // Existing rows are loaded so updateMemberOfEntries can skip groups already recorded.
            DataObject dataObj = CommonUtil.getPersistence().get(attribute.getBulkLayoutTableName(), resultCriteria(attribute.getBulkLayoutTableName()));
            ArrayList allGroups = new ArrayList();
            if (groupList != null) {
                allGroups.addAll(groupList);
            }
            if (delayedTaskDO != null) {
                // Queued group DNs are read back from the ADD_GROUPS inputs of every prepared
                // task, membership and cross-domain alike.
                Iterator inputs = delayedTaskDO.getRows("BackgroundTaskInputDetails", new Criteria(Column.getColumn("BackgroundTaskInputDetails", "ATTRIB_NAME"), "ADD_GROUPS", 0));
                while (inputs.hasNext()) {
                    Object inputId = ((Row) inputs.next()).get("TASK_INPUT_ID");
                    Iterator values = delayedTaskDO.getRows("BackgroundTaskMultiInputDetails", new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"), inputId, 0));
                    while (values.hasNext()) {
                        allGroups.add(((Row) values.next()).get("VALUE"));
                    }
                }
            }
            updateMemberOfEntries(dataObj, allGroups, otherDomainGroups);
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Could not update the groups of object " + objectIndexId, e);
        }
    }

    /**
     * Records the primary group of the new object in the bulk result rows.
     */
    public void updatePrimaryGroupEntry(DataObject dataObj) {
        FcAttributes attribute = getBulkAttribute("primaryGroupID");
        // Order of preference: the chosen primary group, then the one read from the directory,
        // then the domain default.
        String groupDN = primaryGroupDN != null ? primaryGroupDN : adPrimaryGroupDN;
        if (groupDN == null && defaultGroupProps != null) {
            groupDN = defaultGroupProps.getProperty("DISTINGUISHED_NAME");
        }
        if (attribute == null || objectIndexId == null || groupDN == null) {
            return;
        }
        try {
            String table = attribute.getBulkLayoutTableName();
            Iterator rows = dataObj.getRows(table, resultCriteria(table));
            // The first existing result row gets the group; a row is added only when there is
            // none.
            if (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set(attribute.getAttribColumnName(), groupDN);
                dataObj.updateRow(row);
            } else {
                Row row = new Row(table);
                row.set("OBJECT_INDEX_ID", objectIndexId);
                row.set("OBJECT_INDEX_TYPE", FcExecuteActionConstants.resultDataId);
                row.set(attribute.getAttribColumnName(), groupDN);
                dataObj.addRow(row);
            }
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Could not record the primary group of object " + objectIndexId, e);
        }
    }

    /**
     * New users join the domain's default group; it is listed with their groups in the bulk
     * result rows.
     */
    public void updateDomainUsersGroupInMemberOf(DataObject dataObj) {
        if (defaultGroupProps == null) {
            // Loaded on first use and not cleared by reInit, so later rows on the same instance
            // reuse it.
            defaultGroupProps = GroupHandler.getDefaultGroupProps(objectType, domainName, loginId);
        }
        FcAttributes attribute = getBulkAttribute("memberOf");
        if (defaultGroupProps == null || attribute == null || objectIndexId == null) {
            return;
        }
        try {
            addMemberOfRow(dataObj, attribute, defaultGroupProps.getProperty("DISTINGUISHED_NAME"));
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Could not record the default group of object " + objectIndexId, e);
        }
    }

    /**
     * Fields whose values the run changed (a duplicate renamed) are stored again for the bulk
     * object, so its row shows the values actually written.
     */
    public void updateModifiedFieldValuesinDB(Long templateCategoryId) {
        if (objectIndexId == null || modifiedFieldIds.isEmpty() || fromClientData == null) {
            return;
        }
        try {
            FcFormDataContainer modified = new FcFormDataContainer();
            for (Long fieldId : modifiedFieldIds) {
                FcLayoutField field = fromClientData.get(fieldId);
                if (field != null) {
                    modified.put(fieldId, field);
                }
            }
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            // Stored as user data rather than result data, so the object's input values show what
            // was actually written.
            FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.userDataId, modified, templateCategoryId);
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Could not store the changed values of object " + objectIndexId, e);
        }
    }

    /**
     * Adds the Microsoft 365 values of the form to the audit entries.
     */
    public void updateO365AuditEntries(ArrayList<Hashtable> propList, Long templateCategoryId) {
        if (fromClientData == null || !isO365) {
            return;
        }
        Enumeration<FcLayoutField> fields = fromClientData.elements();
        while (fields.hasMoreElements()) {
            FcLayoutField field = fields.nextElement();
            if (field.getFcAttributeList() == null) {
                continue;
            }
            for (FcAttributes attribute : field.getFcAttributeList()) {
                Integer isM365 = attribute.getIsM365Selected();
                Object value = attribute.getAttribValue();
                // Only Microsoft 365 attributes with a non-empty value are audited, named by the
                // field's display text when it has one.
                if (isM365 == null || isM365.intValue() != 1 || value == null || String.valueOf(value).isEmpty()) {
                    continue;
                }
                Properties audit = new Properties();
                audit.put("ATTRIB_LDAP_NAME", field.getAttribDisplayText() != null ? field.getAttribDisplayText() : attribute.getAttribLdapName());
                audit.put("ATTRIB_VALUE_COUNT", Long.valueOf(value instanceof List ? ((List) value).size() : 1L));
                audit.put("ATTRIB_VALUE", value);
                propList.add(audit);
            }
        }
    }

    // ---------------------------------------------------------------- groups of other domains

    /**
     * Loads the authorized group details for a long memberOf list in batches, so one lookup does
     * not grow too large; the result is keyed like GroupHandler.getGroupsPropFromDN.
     */
    public Hashtable loadMemberOfData(ArrayList memberOfDNs, String scope, Long actionId, ADMPAuthObject authObject) {
        Hashtable groups = new Hashtable();
        if (memberOfDNs == null) {
            return groups;
        }
        // The list is read in batches of MEMBER_OF_BATCH; 95 DNs give three lookups, 0–39, 40–79
        // and 80–94.
        for (int start = 0; start < memberOfDNs.size(); start += MEMBER_OF_BATCH) {
            // Copied out of subList so each lookup gets its own list, independent of memberOfDNs.
            ArrayList batch = new ArrayList(memberOfDNs.subList(start, Math.min(start + MEMBER_OF_BATCH, memberOfDNs.size())));
            Hashtable batchGroups = GroupHandler.getGroupsPropFromDN(domainName, loginId, batch, actionId, authObject, scope);
            if (batchGroups != null) {
                // A DN returned by two batches keeps the later batch's entry.
                groups.putAll(batchGroups);
            }
        }
        return groups;
    }

    /**
     * Adds the object to its groups in other domains: directly within the forest, through foreign
     * security principals across forests. Returns the DNs of the groups that failed, comma
     * separated.
     */
    public StringBuilder addToCrossDomainGroups(String domainName, String objectDN) {
        StringBuilder otherDomainGroupError = new StringBuilder();
        try {
            Long forestId = ForestHandler.getForestId(domainName);
            ArrayList ldapNames = new ArrayList();
            ldapNames.add("objectSid");
            Properties values = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, objectDN, ldapNames, false, new ArrayList());
            ArrayList sidValues = values == null ? null : (ArrayList) values.get("objectSid");
            // Without an objectSid the cross-forest groups are skipped below without an error.
            String objectSid = sidValues != null && !sidValues.isEmpty() && sidValues.get(0) != null ? (String) sidValues.get(0) : "";
            for (Map.Entry<String, ArrayList<Properties>> entry : otherDomainGroupList.entrySet()) {
                String groupDomain = entry.getKey();
                Long groupForestId = ForestHandler.getForestId(groupDomain);
                // When the object's forest is unknown, nothing counts as cross-forest; a known
                // forest with an unknown group forest does.
                boolean isCrossForest = forestId != null && !forestId.equals(groupForestId);
                ArrayList<String> crossForestGroups = new ArrayList<>();
                for (Properties group : entry.getValue()) {
                    String groupDN = group.getProperty("DISTINGUISHED_NAME");
                    if (isCrossForest) {
                        crossForestGroups.add(groupDN);
                        continue;
                    }
                    Properties p = new Properties();
                    p.put("ATTRIB_VALUE", objectDN);
                    p.put("ATTRIB_VALUE_COUNT", 1L);
                    p.put("DATA_HANDLER_TYPE", 3L);
                    p.put("ATTRIB_LDAP_NAME", "member");
                    p.put("DW_CONTROL_CODE", 3L);
                    ArrayList list = new ArrayList();
                    list.add(p);
                    try {
                        ADHandlerForMgmt.modifyGroup(groupDomain, loginId, group.getProperty("SID_STRING"), groupDN, list, null);
                    } catch (LocalizedException e) {
                        if (otherDomainGroupError.length() > 0) {
                            otherDomainGroupError.append(", ");
                        }
                        otherDomainGroupError.append(groupDN);
                    }
                }
                if (!crossForestGroups.isEmpty() && !objectSid.isEmpty()) {
                    // Cross-forest groups of one domain are added in a single call by SID, and
                    // failures there do not appear in the returned list.
                    ADHandler.addToCrossForestGroups(groupDomain, loginId, objectSid, crossForestGroups);
                }
            }
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Could not add " + objectDN + " to the groups of other domains", e);
        }
        return otherDomainGroupError;
    }

    /**
     * Lync cmdlets run against a domain controller that can reach the object's container.
     */
    public String getValidDCForLyncOperations(String domainName, Long loginId, String containerDN) {
        return DomainUtil.getValidDC(domainName, loginId, containerDN);
    }

    // ---------------------------------------------------------------- notifications

    public void triggerNotifiation(Long auditId, Long objectId, String objectName, String manager, String password, Integer userObjectId, Integer reportId, String domainName, AdventNetResourceBundle rb, ArrayList<String> objectOUList) {
        triggerNotifiation(auditId, objectId, objectName, manager, password, userObjectId, reportId, domainName, rb, objectOUList, null);
    }

    public void triggerNotifiation(Long auditId, Long objectId, String objectName, String manager, String password, Integer userObjectId, Integer reportId, String domainName, AdventNetResourceBundle rb, ArrayList<String> objectOUList, Properties notifExchProps) {
        triggerNotifiation(auditId, objectId, objectName, manager, password, userObjectId, reportId, domainName, rb, objectOUList, notifExchProps, null, null);
    }

    /**
     * Sends the notifications configured for the action on this object. With role action ids the
     * notifications of those delegated actions are sent instead of the report's own.
     */
    public void triggerNotifiation(Long auditId, Long objectId, String objectName, String manager, String password, Integer userObjectId, Integer reportId, String domainName, AdventNetResourceBundle rb, ArrayList<String> objectOUList, Properties notifExchProps, JSONObject parentChildActions, ArrayList<String> roleActionIds) {
        try {
            ArrayList<Long> auditIdList = new ArrayList<>();
            auditIdList.add(auditId);
            ArrayList<Long> auditObjectIdList = new ArrayList<>();
            auditObjectIdList.add(objectId);
            Hashtable nameVsDetails = getNameVsDetails(objectName, manager, password);
            MgmtNotificationListener notifyListener = new MgmtNotificationListener();
            // Role action ids take precedence over parent-child actions; the plain call runs only
            // when neither is given.
            if (roleActionIds != null && !roleActionIds.isEmpty()) {
                notifyListener.triggerNotification(roleActionIds, auditIdList, auditObjectIdList, userObjectId, nameVsDetails, loginId, reportId, domainName, rb, null, wfRequestId, objectOUList);
            } else if (parentChildActions != null) {
                notifyListener.triggerNotification(auditIdList, auditObjectIdList, userObjectId, nameVsDetails, loginId, reportId, domainName, rb, null, wfRequestId, objectOUList, notifExchProps, parentChildActions);
            } else {
                notifyListener.triggerNotification(auditIdList, auditObjectIdList, userObjectId, nameVsDetails, loginId, reportId, domainName, rb, null, wfRequestId, objectOUList, notifExchProps);
            }
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Could not send the notification for " + objectName, e);
        }
    }

    /**
     * Starts the custom actions configured for the action on this object.
     */
    public void triggerCustomAction(Long objectId, String objectName, String manager, String password, Integer userObjectId, Integer reportId, String domainName, AdventNetResourceBundle rb, ArrayList<String> objectOUList) {
        ArrayList<Long> auditObjectIdList = new ArrayList<>();
        auditObjectIdList.add(objectId);
        new CustomActionTrigger(auditObjectIdList, userObjectId, getNameVsDetails(objectName, manager, password), loginId, reportId, domainName, rb, objectOUList).start();
    }

    private Hashtable getNameVsDetails(String objectName, String manager, String password) {
        Hashtable<String, String> managerAndPwd = new Hashtable<>();
        managerAndPwd.put("manager", manager == null ? "" : manager);
        // The password is put only when given; a missing manager becomes "".
        if (password != null) {
            managerAndPwd.put("password", password);
        }
        Hashtable nameVsDetails = new Hashtable();
        // Without an object name the table is empty.
        if (objectName != null) {
            nameVsDetails.put(objectName, managerAndPwd);
        }
        return nameVsDetails;
    }
}
