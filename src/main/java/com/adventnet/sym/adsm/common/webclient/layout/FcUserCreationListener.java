/*
 * Creates one Active Directory user from submitted layout form data, or, through createRequest,
 * stores that form and raises a workflow request instead of creating anything. doAction hands the
 * form to createUser, which collects the native properties and runs the duplicate, authorization
 * and license gates. It then calls ADHandler.addUser and the optional mailbox, folder, group,
 * Lync, photo and script steps, recording the outcome in nativeStatusProps.
 * getSingleUserErrorMessage and getBulkUserErrorMessage turn the create call's NativeError into
 * that status, as a message list in single mode or one string in bulk mode. updateAuditEntries
 * reads the status and the audit table that creation left, stores result rows and audit entries,
 * forwards a syslog event and may start a background thread for sync, orchestration and
 * notifications.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.iam.GAppsUtil;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApp;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcNativeProperties;
import com.adventnet.sym.adsm.common.server.layout.FcUserCreationMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcLogonHours;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.admin.AddOnIntegration;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;

import java.io.File;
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

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates one Active Directory user from layout form data, then applies the optional follow-up
 * steps: Exchange mailbox or mail-enabling, custom attributes, groups, folders, Lync, scripts,
 * photos, audits and notifications. Per-user state lives in instance fields, so one listener is
 * reused across users by calling reInit() between them. In single mode nativeStatusProps
 * "CREATION_MESSAGE" holds an ArrayList of Hashtables; in bulk mode it holds a String. Every
 * writer below keeps to that split.
 */
public class FcUserCreationListener extends FcADMgmtListener {

    /**
     * Per-user values filled by preMgmtActions and createUser. userName is escaped inside
     * createUser before the DN is built, so after a run it holds the escaped form, and the audit
     * table and syslog receive that escaped value. passwordType and customScriptResult are later
     * placed on the HTTP request by setStatusMsgForResponse for the result page.
     */
    String userName = "", ouName = null, samAccountName = "", password = "", passwordType = "", customScriptResult = "", displayName = "";
    /**
     * Collects audit rows for notify-enabled automation. Both
     * updateAuditEntriesForAutoNotification and updateAuditEntries merge into it when it already
     * holds rows, so repeated calls on one listener add to the same object. reInit in this class
     * does not clear it.
     */
    DataObject auditDataObject = null;
    /**
     * notifExchProps is built only when a mailbox was enabled, and the notification thread reads
     * it. ldapVsValueProps maps LDAP attribute names to form values; initializeLdapVsValueProps
     * creates it, and preMgmtActions and the duplicate fallback in createUser read and write it.
     */
    Properties notifExchProps = null, ldapVsValueProps = null;
    /**
     * Layout name used in bulk mode; preMgmtActions records it as the template name. Single mode
     * looks the name up from the executing layout instead, and reInit sets this back to null.
     */
    String templateName = null;
    /**
     * Group DNs in the user's own domain; addUser receives them and the status builders use each
     * one as an error key. createUser replaces this list from the native properties before it is
     * used.
     */
    ArrayList groupList = new ArrayList();
    /**
     * Keys are a mix of localized labels and fixed keys such as "propList" and "groupList".
     * createUser fills it, updateAuditEntries hands it to the technician audit, and sendSysLogs
     * reads the same keys back, so writers and readers must agree on them.
     */
    Hashtable auditLogProps = new Hashtable();
    /**
     * Custom attribute entries returned by getCustomAttribsProperties and written by a separate
     * modify after creation. On the PowerShell path the Exchange-related entries are moved out of
     * it into a local list, which changes what ldapToDisplayMapping later sees.
     */
    ArrayList<Hashtable> customList = new ArrayList();
    /**
     * Holds the extended rights list used to set "user cannot change password". It is fetched on
     * first need inside createUser and then reused for every later user on the same listener.
     */
    ArrayList extendedRightProps = null;

    @Override
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm) {
        // The extra form layout argument is not used. Both overloads behave the same.
        doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId);
    }

    @Override
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
        // Every argument except adData is copied onto a listener field. createUser and its helpers
        // read these fields rather than taking parameters, so they must be set before createUser
        // runs.
        this.creationId = creationId;
        this.domainName = domainName;
        this.executeLayout = executeLayout;
        this.fromClientData = fromClientData;
        this.userData = userData;
        this.fcIamApps = fcIamApps;
        this.loginId = loginId;
        // clearIdentifiedOUs must follow creation, so that OU resolutions cached for one run are
        // not reused by the next.
        createUser();
        clearIdentifiedOUs();
    }

    /**
     * Resets the per-user fields before the next user. extendedRightProps, passwordType,
     * customList and notifExchProps are not reset here.
     */
    @Override
    public void reInit() {
        // The base state is reset first. Fresh collections are then assigned rather than cleared,
        // so an object handed out for the previous user, such as the audit table passed to the
        // technician audit, keeps its content.
        super.reInit();
        userName = "";
        ouName = null;
        samAccountName = "";
        password = "";
        // rusMessage carries single-mode follow-up messages that updateAuditEntries and the
        // response append to the status. Clearing it keeps one user's mailbox or photo messages
        // off the next user's result.
        rusMessage = "";
        groupList = new ArrayList();
        otherDomainGroupList = new Hashtable();
        // A new Properties means CREATION_MESSAGE starts absent. The single-mode writers create
        // the message list on first use, and the status builders replace the whole object after
        // addUser anyway.
        this.nativeStatusProps = new Properties();
        auditLogProps = new Hashtable();
        displayName = "";
        templateName = null;
    }

    @Override
    public Long getCreationId() {
        return creationId;
    }

    /**
     * Raises a workflow request instead of creating the user. It returns -1 when Workflow is
     * unlicensed outside the trial, or on any exception. It returns -2 when the container is
     * outside the requester's OUs. Otherwise it returns the new request id.
     * setStatusMsgForWorkFlowResponse interprets these codes.
     */
    @Override
    public Long createRequest(String domainName, JSONObject wfCreateRequestJson, FcFormDataContainer fromClientData, FcFormDataContainer userData, Long loginId, Long layoutId, FcLayout executeFormLayout, Long templateCategoryId) {
        boolean isRequestCreated = false;
        // requestId stays -1 when an exception is thrown before createWorkFlowRequest returns.
        // setStatusMsgForWorkFlowResponse reports that value as a failure.
        Long requestId = -1L;
        try {
            this.domainName = domainName;
            this.fromClientData = fromClientData;
            this.userData = userData;
            this.loginId = loginId;
            // The Workflow module must be licensed unless this is a trial edition. The early -1
            // return happens before any row is stored.
            Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("Workflow");
            if (!(LicenseMgr.getInstance().isTrailEdition()) && !(errorId)) {
                return -1L;
            }
            this.setSourceAction("admp.mgmt.user_mgmt.cre_single_user.mgmtname.user_creation");
            this.initializeLdapVsValueProps();
            // Runs the same property collection as direct creation, which fills fcNativeProperties
            // and the display name before the rows below are stored.
            this.preMgmtActions();
            // A fresh creation id and index id tie every row stored below to this request. The
            // index id is derived from the creation id and the chosen layout id, so the layout
            // must be known here.
            Long objectCreationId = FcExecuteFormFlow.getNewObjectCreationId();
            Long objectIndexId = FcExecuteFormFlow.getNewObjectIndexId(objectCreationId, layoutId);
            // All rows for the request are gathered in this one DataObject and written by the
            // single add call further down.
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            this.creationId = objectCreationId;
            this.objectIndexId = objectIndexId;
            // For each container the field attributes are resolved before their values are copied
            // in.
            FcUserCreationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
            FcUserCreationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
            FcUserCreationMgmtHandler.getInstance().updateFieldsAttributes(this.customFieldsContainer);
            FcUserCreationMgmtHandler.getInstance().updateFieldValuesToAttributes(this.customFieldsContainer);
            FcUserCreationMgmtHandler.getInstance().updateFieldsAttributes(userData);
            FcUserCreationMgmtHandler.getInstance().updateFieldValuesToAttributes(userData);
            // The password string is refreshed from userData before the form data is persisted
            // below.
            fromClientData.updatePwdString(userData);
            JSONArray selectedIamAppsJsonArray = executeFormLayout.getSelectedIamAppsJsonArray();
            // The chosen app selection is stored with the object index, so a later workflow
            // execution can read it back by index id, as the bulk branches of createUser and
            // updateAuditEntries do.
            FcLayoutBulkViewHandler.addSelectedIamAppsRow(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, selectedIamAppsJsonArray, templateCategoryId);
            // userData rows go under the user data id, while the form rows and custom field rows
            // both go under the result data id, all with the user-creation category.
            FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.userDataId, userData, FcExecuteActionConstants.userCreationTemplateCategoryId);
            FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, fromClientData, FcExecuteActionConstants.userCreationTemplateCategoryId);
            FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, customFieldsContainer, FcExecuteActionConstants.userCreationTemplateCategoryId);
            // The object rows are stored before the OU check, so a -2 result leaves them in place.
            CommonUtil.getPersistence().add(dataObj);

            // The container comes from the form, not from the resolved OU that createUser would
            // use. The OU check below therefore compares the DN as the form gave it.
            String containerName = FcLayoutUtil.getOUNameFromContainer(fromClientData);
            // ouList holds the DNs of the OUs this requester may use in the domain.
            ArrayList ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
            // An empty list means the requester is not limited to any OU.
            if (ouList.size() > 0 && !ouList.contains(containerName)) {                // Create form ou check
                boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
                Criteria c = null;
                // Excluding child OUs needs an exact DN match. Otherwise an ends-with match also
                // accepts any OU nested under an allowed one.
                if (isExcludeChildOu) {
                    c = OUUtil.getOUCriteriaWithEquals("ADSMOUDetails", ouList);
                } else {
                    c = OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails", ouList);
                }
                // The allowed list is widened to the OUs found in the stored OU table that match
                // the criteria, and the form's container is then checked against that wider list.
                ouList = OUUtil.getOUList(domainName, c);
                if (!ouList.contains(containerName)) {
                    return -2L;
                }
            }
            // Only a container that passed the check is recorded with the creation id and layout
            // before the request is raised.
            FcLayoutUpdateHandler.updateObjectCreationIdDetails(objectCreationId, domainName, containerName, layoutId);
            // The id returned by createWorkFlowRequest becomes this method's result unchanged. The
            // false flag is passed as a fixed value.
            requestId = FcExecuteFormFlow.createWorkFlowRequest(objectCreationId, FcExecuteActionConstants.userCreationTemplateCategoryId, loginId, domainName, wfCreateRequestJson, rb, false);

        } catch (Exception e) {
            // Any exception is only printed. The method then returns requestId as it stood, which
            // is -1 unless the request had already been created.
            e.printStackTrace();
        }
        return requestId;
    }

    @Override
    public boolean importCSVDetailsForAutomation(Long objectCreationId, DataObject dataObj, JSONObject errorDetailsObj, Vector headerVector, ArrayList<Vector> list, Long loginId, AdventNetResourceBundle rb, String domainName, Long selectedLayoutId, boolean isTemplateHeaderAvailable, int templateHeaderIndex) {
        // Delegates automation CSV import to the shared bulk flow under the user-creation
        // category. The null argument and the false flag are fixed values, and the
        // display-property values are looked up for this login and domain on every call.
        boolean status = FcBulkExecuteFormFlow.addObjectDetailsForCreation(objectCreationId, null, dataObj, errorDetailsObj, headerVector, list, FcExecuteActionConstants.userCreationTemplateCategoryId, loginId, rb, domainName, isTemplateHeaderAvailable, templateHeaderIndex, selectedLayoutId, false, FcLayoutUtil.getDPValues(loginId, domainName, rb));
        return status;
    }

    /**
     * Collects the native properties and fills the defaults. ldapVsValueProps must be set first,
     * because it is written to here.
     */
    public void preMgmtActions() throws Exception {
        // Bulk mode takes the layout name from templateName, and single mode looks it up from the
        // executing layout id. When neither applies, no template name is written to
        // ldapVsValueProps.
        String layoutName = null;
        if (isBulkMgmt) {
            layoutName = templateName;
        } else if (this.executeLayout != null) {
            Long templateId = this.executeLayout.getLayoutId();
            layoutName = FcLayoutViewHandler.getLayoutName(templateId, rb);
        }
        if (layoutName != null) {
            ldapVsValueProps.setProperty("templateName", layoutName);
        }
        FcNativeProperties fcNativeProperties = this.fcNativeProperties;
        // getProperties fills fcNativeProperties from the form data. The userName, OUName and
        // displayName read next come from the props it builds.
        addAttributeToNativeProps(fromClientData, fcNativeProperties, this.ldapVsValueProps, "user");

        Properties props = fcNativeProperties.getProps();
        // These reads have no defaults, so a missing OUName leaves ouName null. createUser reads
        // the same key again later and then skips the OU resolution step.
        userName = props.getProperty("userName");
        ouName = props.getProperty("OUName");
        displayName = props.getProperty("displayName");
        // With no display name it falls back to "givenName sn", for example "Ann" and "Lee" give
        // "Ann Lee". Otherwise it uses samAccountName. Properties.setProperty throws
        // NullPointerException if samAccountName is absent too.
        if (displayName == null || displayName.equals("")) {
            String givenName = ldapVsValueProps.getProperty("givenName");
            String sn = ldapVsValueProps.getProperty("sn");
            if (givenName != null && !givenName.equals("") && sn != null && !sn.equals("")) {
                ldapVsValueProps.setProperty("displayName", givenName + " " + sn);
            } else {
                ldapVsValueProps.setProperty("displayName", props.getProperty("samAccountName"));
            }
            displayName = ldapVsValueProps.getProperty("displayName");
        }
        // props.get is used for these checks, so a missing key keeps the value the field already
        // held, which is "" after reInit for samAccountName and password.
        if (props.get("samAccountName") != null) {
            samAccountName = props.getProperty("samAccountName");
        }
        if (props.get("password") != null) {
            password = props.getProperty("password");
        }
        if (props.get("passwordType") != null) {
            passwordType = props.getProperty("passwordType");
        }
        // The loop stops at the first entry whose LDAP name is userAccountControl, compared
        // case-insensitively, so a form-supplied value always suppresses the default below.
        ArrayList<Hashtable> modifyList = fcNativeProperties.getModifyList();
        boolean uacValuePresent = false;
        int modifyListCount = modifyList.size();
        for (int ind1 = 0; ind1 < modifyListCount; ind1++) {
            Hashtable currModValueHash = modifyList.get(ind1);
            // Every modify entry must carry ATTRIB_LDAP_NAME, or the cast call throws.
            if (((String) currModValueHash.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("userAccountControl")) {
                uacValuePresent = true;
                break;
            }
        }
        // A default is added only when the form set no userAccountControl. nandValue becomes 32|2
        // = 34, and its complement -35 is stored as the AND mask, clearing those two bits while
        // 512 is written as the value.
        if (!uacValuePresent) {
            // default userAccountControl: normal account (512), clearing flags 32 and 2
            int nandValue = 32;
            int uacValue = 512;
            nandValue |= 2;
            Hashtable uacHash = new Hashtable();
            uacHash.put("ATTRIB_AND_VALUE", new Integer(~nandValue).toString());
            uacHash.put("ATTRIB_LDAP_NAME", "userAccountControl");
            uacHash.put("ATTRIB_VALUE", new Integer(uacValue).toString());
            uacHash.put("ATTRIB_VALUE_COUNT", new Long(1));
            uacHash.put("DATA_HANDLER_TYPE", new Long(7));
            modifyList.add(uacHash);
        }
    }

    /**
     * Forwards one JSON event per creation. Password values are always replaced by asterisks. An
     * accountExpires of "0" becomes the never-expires text, and a digit string is converted to a
     * date. Any failure is only printed, so logging never affects the creation result.
     */
    private void sendSysLogs(String taskName, String status, Hashtable auditLogProps) {
        try {
            // Most JSON keys are localized labels taken from rb, so the forwarded field names
            // follow the bundle's locale. The same bundle must be used as when createUser filled
            // auditLogProps.
            JSONObject syslogMessage = new JSONObject();
            syslogMessage.put("ACTION", rb.getString("admp.mgmt.user_mgmt.cre_single_user.mgmtname.user_management"));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.task"), taskName);
            syslogMessage.put(rb.getString("admp.common.attrib_disp_name.user_name"), auditLogProps.get(rb.getString("admp.common.attrib_disp_name.user_name")));
            syslogMessage.put(rb.getString("admp.common.attrib_disp_name.dn_domain_name"), auditLogProps.get(rb.getString("admp.common.attrib_disp_name.dn_domain_name")));
            syslogMessage.put(rb.getString("admp.common.attrib_disp_name.container_name"), auditLogProps.get(rb.getString("admp.common.attrib_disp_name.container_name")));
            syslogMessage.put(rb.getString("admp.common.attrib_disp_name.sam_name"), auditLogProps.get(rb.getString("admp.common.attrib_disp_name.sam_name")));
            // The object name is the sAMAccountName, the same value logged under the SAM label.
            syslogMessage.put(rb.getString("admp.mgmt.common.text.object_name"), auditLogProps.get(rb.getString("admp.common.attrib_disp_name.sam_name")));
            // This local groupList is the combined own-domain and other-domain list that
            // createUser stored under "groupList". It shadows the field of the same name, which
            // holds only own-domain groups.
            ArrayList groupList = (ArrayList) auditLogProps.get("groupList");
            if (groupList != null && !groupList.isEmpty()) {
                syslogMessage.put("memberOf", groupList.toString());
            }
            // attribName and attribValue are reused across every list below. JSONObject.put
            // replaces an existing key, so when two lists carry the same LDAP name, the later
            // list's value is the one forwarded.
            String attribName = "", attribValue = "";
            ArrayList propList = (ArrayList) auditLogProps.get("propList");
            if (propList != null) {
                for (int i = 0; i < propList.size(); i++) {
                    Hashtable prop = (Hashtable) propList.get(i);
                    // Every propList entry must carry ATTRIB_LDAP_NAME and ATTRIB_VALUE, because
                    // toString is called on both before any case is checked. A missing one throws
                    // and ends the whole syslog send in the catch block.
                    attribName = prop.get("ATTRIB_LDAP_NAME").toString();
                    attribValue = prop.get("ATTRIB_VALUE").toString();
                    if (attribName.equalsIgnoreCase("password")) {
                        attribValue = "********";
                    } else if (attribName.equalsIgnoreCase("accountExpires")) {
                        // For example "0" is logged as the never-expires text, a digit-only value
                        // such as "132000000000000000" is converted by DateTimeUtil with this
                        // login's settings, and any other text is logged as given.
                        if (!attribValue.equals("0")) {
                            if (attribValue.matches("\\d+")) {
                                attribValue = DateTimeUtil.getAccountExpiresDateFromFileTime(Long.parseLong(attribValue), rb, loginId);
                            }
                        } else {
                            attribValue = rb.getString("admp.reports.user.account_exp_date.never_expires");
                        }
                    } else if (attribName.equalsIgnoreCase("primaryGroupID")) {
                        // Each plain value goes through the audit-report escape and then the
                        // de-escape helper. The exact result depends on those two helpers, and the
                        // same pair is applied to every list below.
                        attribValue = CommonUtil.htmlEscapeForAuditReport(attribValue);
                        attribValue = CommonUtil.htmlDeEscape(attribValue);
                        // The primary group is logged by DN from the listener field. The escaped
                        // raw value is still written under its LDAP name below.
                        syslogMessage.put(rb.getString("admp.common.attrib_disp_name.primary_group"), primaryGroupDN);
                    } else if (attribName.equalsIgnoreCase("logonHours")) {
                        // logonHours arrives as a list of bytes, not a string, and is logged as
                        // hex.
                        ArrayList<Byte> bytes = (ArrayList) prop.get("ATTRIB_VALUE");
                        attribValue = FcLogonHours.bytesToHex(bytes);

                    } else {
                        attribValue = CommonUtil.htmlEscapeForAuditReport(attribValue);
                        attribValue = CommonUtil.htmlDeEscape(attribValue);
                    }
                    syslogMessage.put(attribName, attribValue);
                }
            }

            // The modify, WinNT, terminal-services, non-Exchange and custom lists below get only
            // the escape pair, with none of the password, accountExpires, primary group or
            // logonHours handling applied to propList.
            ArrayList modifyList = (ArrayList) auditLogProps.get("modifyList");
            if (modifyList != null) {
                for (int i = 0; i < modifyList.size(); i++) {
                    Hashtable prop = (Hashtable) modifyList.get(i);
                    attribName = prop.get("ATTRIB_LDAP_NAME").toString();
                    attribValue = prop.get("ATTRIB_VALUE").toString();
                    attribValue = CommonUtil.htmlEscapeForAuditReport(attribValue);
                    attribValue = CommonUtil.htmlDeEscape(attribValue);
                    syslogMessage.put(attribName, attribValue);
                }
            }

            ArrayList winNTAttributeList = (ArrayList) auditLogProps.get("winNTAttributeList");
            if (winNTAttributeList != null) {
                for (int i = 0; i < winNTAttributeList.size(); i++) {
                    Hashtable prop = (Hashtable) winNTAttributeList.get(i);
                    attribName = prop.get("ATTRIB_LDAP_NAME").toString();
                    attribValue = prop.get("ATTRIB_VALUE").toString();
                    attribValue = CommonUtil.htmlEscapeForAuditReport(attribValue);
                    attribValue = CommonUtil.htmlDeEscape(attribValue);
                    syslogMessage.put(attribName, attribValue);
                }
            }

            // The terminal-services list is stored under a localized label, so the lookup key here
            // must come from the same bundle that createUser used.
            ArrayList tsList = (ArrayList) auditLogProps.get(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.ts_properties"));
            if (tsList != null) {
                for (int i = 0; i < tsList.size(); i++) {
                    Hashtable prop = (Hashtable) tsList.get(i);
                    attribName = prop.get("ATTRIB_LDAP_NAME").toString();
                    attribValue = prop.get("ATTRIB_VALUE").toString();
                    attribValue = CommonUtil.htmlEscapeForAuditReport(attribValue);
                    attribValue = CommonUtil.htmlDeEscape(attribValue);
                    syslogMessage.put(attribName, attribValue);
                }
            }

            ArrayList nonExchPropList = (ArrayList) auditLogProps.get("nonExchPropList");
            if (nonExchPropList != null) {
                for (int i = 0; i < nonExchPropList.size(); i++) {
                    Hashtable prop = (Hashtable) nonExchPropList.get(i);
                    attribName = prop.get("ATTRIB_LDAP_NAME").toString();
                    attribValue = prop.get("ATTRIB_VALUE").toString();
                    attribValue = CommonUtil.htmlEscapeForAuditReport(attribValue);
                    attribValue = CommonUtil.htmlDeEscape(attribValue);
                    syslogMessage.put(attribName, attribValue);
                }
            }

            ArrayList customList1 = (ArrayList) auditLogProps.get("customList");
            if (customList1 != null) {
                for (int i = 0; i < customList1.size(); i++) {
                    Hashtable prop = (Hashtable) customList1.get(i);
                    attribName = prop.get("ATTRIB_LDAP_NAME").toString();
                    attribValue = prop.get("ATTRIB_VALUE").toString();
                    attribValue = CommonUtil.htmlEscapeForAuditReport(attribValue);
                    attribValue = CommonUtil.htmlDeEscape(attribValue);
                    syslogMessage.put(attribName, attribValue);
                }
            }

            Properties props = fcNativeProperties.getProps();
            // The password is masked again in case a list above carried it under another case or
            // form.
            if (props.get("password") != null) {
                syslogMessage.put("password", "********");
            }

            // These keys are the fixed English labels that createUser used when filling
            // auditLogProps, not LDAP names. Each is forwarded under its Exchange attribute name.
            if (auditLogProps.get("UM Policy Details") != null) {
                syslogMessage.put("msExchUMMailBoxPolicy", (Properties) auditLogProps.get("UM Policy Details"));
            }
            if (auditLogProps.get("Retention Policy Details") != null) {
                syslogMessage.put("msExchMailboxTemplateLink", auditLogProps.get("Retention Policy Details"));
            }
            if (auditLogProps.get("Home MDB") != null) {
                // A Home MDB of "0" is logged as the automatic mailbox selection text, and any
                // other value is forwarded as stored.
                if (auditLogProps.get("Home MDB").toString().equalsIgnoreCase("0")) {
                    syslogMessage.put("homeMDB", rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox"));
                } else {
                    syslogMessage.put("homeMDB", auditLogProps.get("Home MDB"));
                }
            }
            if ((auditLogProps.get("msExchArchiveDatabaseLink")) != null) {
                syslogMessage.put("msExchArchiveDatabaseLink", (auditLogProps.get("msExchArchiveDatabaseLink")));
            }
            if ((auditLogProps.get("msExchArchiveAddress")) != null) {
                syslogMessage.put("msExchArchiveAddress", (auditLogProps.get("msExchArchiveAddress")));
            }
            if ((auditLogProps.get(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.dial_in"))) != null) {
                syslogMessage.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.dial_in"), auditLogProps.get(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.dial_in")));
            }
            if ((auditLogProps.get(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.ts_remote_home_dir"))) != null) {
                syslogMessage.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.ts_remote_home_dir"), auditLogProps.get(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.ts_remote_home_dir")));
            }
            if ((auditLogProps.get(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.remote_home_dir"))) != null) {
                syslogMessage.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.remote_home_dir"), auditLogProps.get(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.remote_home_dir")));
            }
            if ((auditLogProps.get(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.profile_path"))) != null) {
                syslogMessage.put(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.profile_path"), auditLogProps.get(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.profile_path")));
            }
            if ((auditLogProps.get(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.ts_profile_path"))) != null) {
                syslogMessage.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.ts_profile_path"), auditLogProps.get(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.ts_profile_path")));
            }
            if (auditLogProps.get("customScriptDetails") != null) {
                syslogMessage.put("CustomScriptDetails", (Properties) auditLogProps.get("customScriptDetails"));
            }
            // Link text meant for the UI is stripped from the status before forwarding.
            if (status.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))) {
                status = status.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"), "");
            }
            if (status.contains(rb.getString("admp.mgmt.o365.delayed_task_redirect_link"))) {
                status = status.replace(rb.getString("admp.mgmt.o365.delayed_task_redirect_link"), "");
            }
            syslogMessage.put(rb.getString("admp.common.text.status"), status);

            // The technician name is filled in by updateAuditEntries just before this is called.
            // It is logged as "" when absent.
            if (auditLogProps.get("technicianName") != null) {
                syslogMessage.put("TechnicianName", auditLogProps.get("technicianName"));
            } else {
                syslogMessage.put("TechnicianName", "");
            }

            // sendMessage is the only output of this method. The JSON object is built fresh on
            // each call, so nothing carries over between users.
            LogForwarderAPI.getInstance().sendMessage(syslogMessage);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the SKU status for the j-th selected SKU. When refresh is set, the tenant data is
     * updated first. It returns null on any failure, which callers treat as not consumed.
     */
    private Properties getO365LicenseProperty(int j, String tenantId, ArrayList selectedSKUList, boolean refresh) {
        Properties licenseProps = null;
        try {
            if (refresh) {
                // A refresh first finds the tenant's domain id and updates its data, then logs the
                // message returned by the update before the cache is read.
                Long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
                String message = O365MgmtHandler.updateDomainData(waadDomainId);
                mgmtLog.log(Level.INFO, message);
            }
            // The SKU id at index j of the selected list is looked up in the license cache for
            // this tenant, and the result is cast to Properties.
            licenseProps = (Properties) O365InfoCache.getInstance().getO365LicenseStatusProps((String) selectedSKUList.get(j), tenantId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return licenseProps;
    }

    /**
     * Runs the gates in a fixed order before any directory write: AD selected, duplicate check,
     * domain authorization, OU resolution, OU authorization, product license, Office 365 SKU
     * limits, then group authorization. Only after all of them is the user added. Each failed gate
     * sets CREATION_STATUS to SEVERE and returns. Follow-up steps after addUser run only while the
     * status is not SEVERE. Any exception ends in the catch block, which marks the whole creation
     * SEVERE.
     */
    public void createUser() {
        try {
            // The flag is cleared here so that only the calls between this line and the check
            // below can set it, namely preMgmtActions and getCustomAttribsProperties. A value left
            // over from the previous user must not stop this one.
            stopExecution = false;
            this.mgmtLog.log(Level.INFO, " FcUserCreation Started ");
            this.setSourceAction("admp.mgmt.user_mgmt.cre_single_user.mgmtname.user_creation");
            // displayName is marked essential before the properties are collected, so the
            // collection step treats it as required for this creation.
            this.essentialAttributes.add("displayName");
            this.initializeLdapVsValueProps();
            // Must run after initializeLdapVsValueProps, because it writes into ldapVsValueProps.
            this.preMgmtActions();
            // The returned list is what the later custom-attribute modify writes. The false flag
            // and the user object class are passed as fixed values.
            customList = this.getCustomAttribsProperties(customFieldsContainer, false, this.ldapVsValueProps, "user");
            // A source action is written only when none is set. The bulk label is chosen only for
            // bulk runs that are not in single-user workflow mode; every other case gets the
            // single-user label.
            if (this.getSourceAction() == null || this.getSourceAction().length() == 0) {
                String sourceAction = this.rb.getString("admp.workflow.layout.createrequest.category_single_user_creation");
                if (isBulkMgmt && !isSUCWorkflowMode) {
                    sourceAction = this.rb.getString("admp.workflow.layout.createrequest.category_bulk_user_creation");
                }
                this.setSourceAction(sourceAction);
            }
            // Without AD nothing is attempted. CREATION_MESSAGE still gets an empty container of
            // the type each mode expects, an ArrayList in single mode and a String in bulk mode,
            // so later readers can cast it safely.
            if (!this.isADSelected) {
                this.nativeStatusProps.setProperty("CREATION_STATUS", "NO_AD");
                this.nativeStatusProps.setProperty("STATUS_MESSAGE", "");
                this.nativeStatusProps.setProperty("CREATION_IMAGE", "");
                if (!isBulkMgmt) {
                    this.nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                } else {
                    this.nativeStatusProps.put("CREATION_MESSAGE", new String());
                }
                return;
            }
            // A duplicate was found while the properties were collected. The message names the
            // attribute, and also the domain when one was recorded.
            if (stopExecution) {
                if (!isBulkMgmt) {
                    // The existing message list is reused when present, so messages recorded
                    // earlier in this run stay ahead of the duplicate message.
                    ArrayList<Hashtable> messageList = new ArrayList();
                    messageList = (ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE");
                    if (messageList == null) {
                        messageList = new ArrayList();
                    }
                    Hashtable errorHash = new Hashtable();
                    if (duplicatedDomain != null && !duplicatedDomain.isEmpty()) {
                        errorHash.put("ERROR_MESSAGE", MessageFormat.format(this.rb.getString("admp.mgmt.fc_layout_error.duplication_occurred_with_domain"), duplicatedAttribute, duplicatedDomain));
                    } else {
                        errorHash.put("ERROR_MESSAGE", MessageFormat.format(this.rb.getString("admp.mgmt.fc_layout_error.duplication_occurred"), duplicatedAttribute));
                    }
                    // Error code "0" keeps updateAuditEntries from printing an error-code prefix
                    // for this entry when it builds the audit status.
                    errorHash.put("ERROR_CODE", "0");
                    messageList.add(errorHash);
                    this.nativeStatusProps.put("CREATION_MESSAGE", messageList);
                } else {
                    if (duplicatedDomain != null && !duplicatedDomain.isEmpty()) {
                        this.nativeStatusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(this.rb.getString("admp.mgmt.fc_layout_error.duplication_occurred_with_domain"), duplicatedAttribute, duplicatedDomain));
                    } else {
                        this.nativeStatusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(this.rb.getString("admp.mgmt.fc_layout_error.duplication_occurred"), duplicatedAttribute));
                    }
                }
                this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                this.nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                this.nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                // userName is still null only when the native props carried no "userName". The
                // fallbacks give the status and audit rows a usable name even though nothing was
                // created.
                if (this.userName == null) {
                    if (this.ldapVsValueProps.getProperty("name") != null) {
                        this.userName = this.ldapVsValueProps.getProperty("name");
                    } else if (this.ldapVsValueProps.getProperty("userName") != null) {
                        this.userName = this.ldapVsValueProps.getProperty("userName");
                    } else if (this.ldapVsValueProps.getProperty("LogonName") != null) {
                        this.userName = this.ldapVsValueProps.getProperty("LogonName");
                    } else if (this.ldapVsValueProps.getProperty("samAccountName") != null) {
                        this.userName = this.ldapVsValueProps.getProperty("samAccountName");
                    }
                    // Properties keys are case-sensitive, so this reads the key spelled
                    // sAMAccountName, which is separate from samAccountName checked above. It runs
                    // only inside the userName fallback.
                    if (this.ldapVsValueProps.getProperty("sAMAccountName") != null) {
                        this.samAccountName = this.ldapVsValueProps.getProperty("sAMAccountName");
                    }
                }
                return;
            }
            // Workflow execution was already approved, so it skips the domain authorization that
            // direct execution needs.
            if (isWorkflowExcution() || getIsAuthorizedDomain()) {
            } else {
                // The status is set before the message in both modes. The bulk branch also fills
                // STATUS_MESSAGE, while single mode leaves STATUS_MESSAGE unset.
                this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                if (!isBulkMgmt) {
                    ArrayList<Hashtable> messageList = new ArrayList();
                    messageList = (ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE");
                    if (messageList == null) {
                        messageList = new ArrayList();
                    }
                    Hashtable errorHash = new Hashtable();
                    errorHash.put("ERROR_MESSAGE", MessageFormat.format(this.rb.getString("admp.mgmt.user_mgmt.cre_single_user.unauthorized_domain"), domainName));
                    messageList.add(errorHash);
                    this.nativeStatusProps.put("CREATION_MESSAGE", messageList);
                } else {
                    this.nativeStatusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(this.rb.getString("admp.mgmt.user_mgmt.cre_single_user.unauthorized_domain"), domainName));
                    this.nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(this.rb.getString("admp.mgmt.user_mgmt.cre_single_user.unauthorized_domain"), domainName));
                }
                // Keeping samAccountName lets the audit entry name the rejected user even though
                // nothing was created.
                if (this.ldapVsValueProps.getProperty("sAMAccountName") != null) {
                    this.samAccountName = this.ldapVsValueProps.getProperty("sAMAccountName");
                }
                return;
            }

            // userName and ouName are read again from the same props that preMgmtActions used. The
            // reads sit after the early gates, and the OU resolution below may still change
            // ouName.
            Properties props = fcNativeProperties.getProps();
            userName = props.getProperty("userName");
            ouName = props.getProperty("OUName");

            if (ouName != null) {
                // In bulk mode a common container chosen for the whole run replaces the per-row
                // OU.
                if (isBulkMgmt && commonContainerName != null && !commonContainerName.equals("")) {
                    ouName = commonContainerName;
                }
                String processedOUName = null, lowerCaseOuName = ouName.toLowerCase();
                // Resolved OUs are cached under the lower-cased DN, so "OU=Staff" and "ou=staff"
                // share one lookup and at most one creation attempt. doAction clears the cache
                // after every run.
                if (!identifiedOUs.containsKey(lowerCaseOuName)) {
                    boolean isCreateNewOUActionAuthorized = true;
                    // With OU-based delegation a missing parent OU may be created only when the
                    // technician holds the create-OU action for this domain. Without delegation
                    // creation is always allowed.
                    if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                        isCreateNewOUActionAuthorized = false;
                        if (ClientUtil.checkAuthorization(this.authObject.getDomainActionMap(), domainName, DelegationUtil.CREATE_OU_ACTION_ID.longValue())) {
                            isCreateNewOUActionAuthorized = true;
                        }
                    }
                    // checkAndCreateParent receives the authorization flag, so it can decline to
                    // create a missing parent OU. Its result, which may be null, is cached under
                    // the lower-cased DN whatever it is.
                    processedOUName = MgmtUtil.checkAndCreateParent(domainName, ouName, loginId, isCreateNewOUActionAuthorized);
                    identifiedOUs.put(lowerCaseOuName, processedOUName);
                }
                processedOUName = identifiedOUs.get(lowerCaseOuName);
                // A null result from the cache leaves ouName exactly as the form gave it.
                if (processedOUName != null) {
                    ouName = processedOUName;
                }
            }

            Boolean ouAuthorised = Boolean.FALSE;
            // Workflow requests skip the container check, because the OU was checked when the
            // request was raised.
            if (isWorkflowExcution()) {
                ouAuthorised = Boolean.TRUE;
            } else {
                // The container is checked against the technician's delegation for the
                // select-container action of user creation, using the resolved ouName.
                ouAuthorised = HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName, FcExecuteActionConstants.userCreationSelectContainerActionId, this.authObject);
            }
            if (!ouAuthorised) {
                this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                if (!isBulkMgmt) {
                    ArrayList<Hashtable> messageList = new ArrayList();
                    messageList = (ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE");
                    if (messageList == null) {
                        messageList = new ArrayList();
                    }
                    Hashtable errorHash = new Hashtable();
                    errorHash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), ouName));
                    messageList.add(errorHash);
                    this.nativeStatusProps.put("CREATION_MESSAGE", messageList);
                } else {
                    this.nativeStatusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), ouName));
                    this.nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), ouName));
                }
                return;
            }
            // Both group lists come from the native properties filled during preMgmtActions. The
            // own-domain list goes to addUser, and the other-domain table is processed separately
            // after creation.
            groupList = fcNativeProperties.getGroupList();
            otherDomainGroupList = fcNativeProperties.getOtherDomainGroupList();
            // Escaping must happen before the name is used to build the DN below, or a comma or
            // similar character in the name would split the RDN.
            userName = CommonUtil.escapeString(userName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
            // These locals are filled from props below. A key that is absent leaves the initial
            // null, empty string or false.
            String adminGroup = null, mailAlias = null, targetAddress = null, mailBoxServer = null, mailBoxStore = null;
            boolean usePowerShell = false;
            // exchVersion stays 0 when no admin group, remote mailbox flag or mailbox server is
            // given, so the version comparisons further down all fail in that case.
            Integer exchVersion = 0;
            String upn = "";
            String dialIn = null;
            String searchString = null;
            String archiveDB = null, exchangePhotoFilePath = null, archiveDomain = null, enableRemoteMailbox = null, remoteRoutingAddress = "";
            boolean enableArchiveMailbox = false, waadExchPoliciesExcluded = false;
            ArrayList newProxyAddressList = new ArrayList();
            // The DN is built from the escaped name, for example "Ann Lee" in
            // "OU=Staff,DC=ex,DC=com" gives "CN=Ann Lee,OU=Staff,DC=ex,DC=com". All later
            // Exchange, folder and Lync steps address the user through this string.
            String distinguishedName = "CN=" + userName + "," + ouName;
            Properties exchangeServerDetails = null;
            ArrayList<Hashtable> nonExchPropList = fcNativeProperties.getNonExchAttributeList();
            ArrayList exchAttributes = new ArrayList();
            boolean mailBoxEnabled = false, mailEnabled = false;
            String mailType = "";
            if (props.get("adminGroup") != null || props.get("adminGroup") != "") {
                adminGroup = props.getProperty("adminGroup");
            }
            if (props.get("mailAlias") != null) {
                mailAlias = props.getProperty("mailAlias");
            }
            if (props.get("targetAddress") != null) {
                targetAddress = props.getProperty("targetAddress");
            }
            if (props.get("msExchHomeServerName") != null) {
                mailBoxServer = props.getProperty("msExchHomeServerName");
            }
            if (props.get("samAccountName") != null) {
                samAccountName = props.getProperty("samAccountName");
            }
            if (props.get("password") != null) {
                password = props.getProperty("password");
            }
            if (props.get("passwordType") != null) {
                passwordType = props.getProperty("passwordType");
            }
            if (props.get("homeMDB") != null) {
                mailBoxStore = props.getProperty("homeMDB");
            }
            if (props.get("upn") != null) {
                upn = props.getProperty("upn");
            }
            if (props.get("dialIn") != null) {
                dialIn = props.getProperty("dialIn");
            }
            if (props.get("msExchArchiveDatabaseLink") != null) {
                archiveDB = props.getProperty("msExchArchiveDatabaseLink");
            }
            if (props.get("exchangePhoto") != null) {
                // exchangePhoto is a hash whose ATTRIB_VALUE holds the photo file path. Its
                // UNIQUE_OPERATION_ID is read later to locate the matching file.
                Hashtable hash = (Hashtable) props.get("exchangePhoto");
                exchangePhotoFilePath = (String) hash.get("ATTRIB_VALUE");
                if (mailBoxServer == null) {
                    photoFileError = rb.getString("admp.mgmt.user_mgmt.photo_mgmt.exchange_photo_cannot_be_set");
                }
            }

            if (props.get("msExchArchiveAddress") != null) {
                archiveDomain = props.getProperty("msExchArchiveAddress");
            }
            if (props.get("waadRemoteMailbox") != null) {
                enableRemoteMailbox = props.getProperty("waadRemoteMailbox");
            }
            if (props.get("waadRemoteMailboxArchieve") != null) {
                // Only the presence of the key matters for the remote archive; its value is never
                // read.
                enableArchiveMailbox = true;
            }
            if (props.get("msExchPoliciesExcluded") != null) {
                // The value must be a Boolean when present, or the cast throws and the catch block
                // marks the creation SEVERE.
                waadExchPoliciesExcluded = (Boolean) props.get("msExchPoliciesExcluded");
            }
            if (props.get("waadproxyAddresses") != null) {
                newProxyAddressList = (ArrayList) props.get("waadproxyAddresses");
            }
            if (props.get("waadRemoteRoutingAddress") != null) {
                remoteRoutingAddress = (String) props.get("waadRemoteRoutingAddress");
            }
            // samAccountName is escaped before it goes into the filter, for example "a*b" becomes
            // "a\2ab". Without this a wildcard in the name could match other accounts in the
            // follow-up modifies.
            searchString = "(&(objectClass=user)(objectCategory=user)(sAMAccountName=" + escapeLdapFilterValue(samAccountName) + "))";
            // An admin group or a remote mailbox request selects the mail-enabled path.
            if (adminGroup != null || (enableRemoteMailbox != null && enableRemoteMailbox.equalsIgnoreCase("true"))) {
                exchVersion = ExchangeUtil.getAdminGroupType(adminGroup, domainName);
                usePowerShell = ExchangeUtil.checkExchangeGroup2007(adminGroup);
                mailEnabled = true;
                mailType = "mail";
                // The server details found through the admin group are what the remote mailbox
                // step later uses. They are replaced when a mailbox server is also given.
                exchangeServerDetails = ExchangeUtil.getExchangeServerDetailsForAdminGroup(domainName, adminGroup, loginId);
            }

            // A mailbox server is checked second, so when both are present the mailbox settings
            // win over the mail-enabled ones.
            if (mailBoxServer != null) {
                exchVersion = ExchangeUtil.getExchangeServerType(mailBoxServer);
                usePowerShell = ExchangeUtil.checkExchange2007(mailBoxServer);
                mailBoxEnabled = true;
                mailType = "mailBox";
                exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailBoxServer);
            }

            ArrayList exchCustomList = new ArrayList();

            // Exchange 2007 and later are driven through PowerShell after the user exists. The
            // attribute lists are therefore split here so that addUser writes only the
            // non-Exchange attributes.
            if (usePowerShell) {
                if (mailBoxEnabled || mailEnabled) {
                    // exchAttributes collects the Exchange column names of both the mailbox and
                    // the mail-enabled lists, whichever path was chosen, so every Exchange column
                    // is held back from the initial write.
                    for (String string : UserMgmtUtil.exchange2007MailBox) {
                        exchAttributes.add(string);
                    }
                    for (String string : UserMgmtUtil.exchange2007MailEnabled) {
                        exchAttributes.add(string);
                    }
                }
                // The list returned by fcNativeProperties is cleared and refilled in place.
                // addUser later reads it back through getNonExchAttributeList.
                nonExchPropList.clear();
                // The count is read once and adjusted by hand whenever an entry is removed from
                // propList inside the loop.
                int proxyCount = fcNativeProperties.getPropList().size();
                for (int ind1 = 0; ind1 < proxyCount; ind1++) {
                    Hashtable propAttributeHash = fcNativeProperties.getPropList().get(ind1);
                    String attribColumnName = (String) propAttributeHash.get("ATTRIB_COLUMN_NAME");
                    // Entries without ATTRIB_COLUMN_NAME are skipped, so they reach neither the
                    // copied list nor any removal.
                    if (attribColumnName != null) {
                        if (attribColumnName.equalsIgnoreCase("EMAIL_PROXY_ADDRESSES")) {
                            // Proxy addresses are always copied for the initial write. They stay
                            // in propList, to be written again after the mailbox exists, only when
                            // msExchPoliciesExcluded is set.
                            nonExchPropList.add((Hashtable) (propAttributeHash).clone());
                            if (!msExchPoliciesExcluded) {
                                fcNativeProperties.getPropList().remove(ind1);
                                // Stepping the index and the count back keeps the loop on the
                                // element that slid into the removed slot.
                                ind1--;
                                proxyCount--;
                            }

                        } else if (!exchAttributes.contains(attribColumnName)) {
                            // Exchange columns are not copied here and stay in propList. propList
                            // is written in full by the modify that follows mailbox creation.
                            nonExchPropList.add((Hashtable) (propAttributeHash).clone());
                        }
                    }

                }
                // Custom attributes that belong to Exchange are moved to exchCustomList. They can
                // only be written once the mailbox exists, which happens further down.
                int count = customList.size();
                for (int i = 0; i < count; i++) {
                    Hashtable propAttributeHash = customList.get(i);
                    String attribLdapName = (String) propAttributeHash.get("ATTRIB_LDAP_NAME");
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

            // This check runs before any AD write, so an exceeded license leaves the directory
            // untouched.
            JSONObject jsonObject = LicenseMgr.getInstance().licenseCheckWithErr("userMgmt", rb);
            // getBoolean throws when the key is missing, which lands in the catch block and marks
            // the run SEVERE before any directory write.
            boolean isLicenseExceeded = jsonObject.getBoolean("isLicenseExceeded");
            if (isLicenseExceeded) {
                nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                ArrayList errorMessageList = new ArrayList();
                Hashtable errorTable = new Hashtable();
                // The table is added to the list before it is filled. The list holds a reference,
                // so the message put in next still appears in it.
                errorMessageList.add(errorTable);
                errorTable.put("ERROR_MESSAGE", jsonObject.getString("licenseErrMessage"));
                if (!isBulkMgmt) {
                    nativeStatusProps.put("CREATION_MESSAGE", errorMessageList);
                } else {
                    nativeStatusProps.setProperty("CREATION_MESSAGE", jsonObject.getString("licenseErrMessage"));
                }
                nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
                return;
            }

            boolean licenseLimitExceeded = false;
            ArrayList licenseConsumedSKUList = null;
            // App ids are held as Integer; the cast in the Office 365 check below requires that
            // type.
            ArrayList selectedIamAppIdList = new ArrayList();
            // Single mode reads the chosen apps from the layout. Bulk mode reads the selection
            // stored for this object's index row.
            if (!isBulkMgmt) {
                JSONArray selectedIamAppJsonArray = executeLayout.getSelectedIamAppsJsonArray();
                for (int k = 0; k < selectedIamAppJsonArray.length(); k++) {
                    // Each selected entry is resolved through getIamApp, and the resolved app's id
                    // is collected.
                    FcIamApp fcIamApp = fcIamApps.getIamApp(selectedIamAppJsonArray.getInt(k));
                    selectedIamAppIdList.add(fcIamApp.getIamAppId());
                }
            } else {
                selectedIamAppIdList = FcLayoutBulkViewHandler.getSelectedIamAppIdForObjectIndexId(objectIndexId);
            }

            for (int k = 0; k < selectedIamAppIdList.size(); k++) {
                // The SKU limit check applies only to the Office 365 app. It also needs the domain
                // to have SKU details and the form to ask for the check.
                if (((Integer) selectedIamAppIdList.get(k)).intValue() == FcLayoutConstants.OFFICE_365_APPID.intValue()) {
                    // The domain must have Office 365 account properties with SKU_DETAILS, or no
                    // SKU is checked and creation goes on.
                    Properties o365AccProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
                    if (o365AccProps != null && o365AccProps.containsKey("SKU_DETAILS")) {
                        ArrayList selectedSKUList = (ArrayList) props.get("selectedSKUList");
                        // licenseLimitCheckNeeded must be a Boolean when present. When absent, the
                        // check counts as not needed and the SKU loop is skipped.
                        boolean isLicenseLimitCheckNeeded = (props.get("licenseLimitCheckNeeded") != null) ? (Boolean) props.get("licenseLimitCheckNeeded") : false;
                        if (selectedSKUList != null && selectedSKUList.size() > 0) {
                            if (isLicenseLimitCheckNeeded) {
                                for (int j = 0; j < selectedSKUList.size(); j++) {
                                    String tenantId = (String) o365AccProps.get("O365_TENANT");
                                    // The refresh flag is true whenever this loop runs, so the
                                    // tenant data is refreshed once per selected SKU before its
                                    // consumed state is read.
                                    Properties licenseProps = getO365LicenseProperty(j, tenantId, selectedSKUList, isLicenseLimitCheckNeeded);
                                    if (licenseProps != null && licenseProps.get("isConsumed") != null) {
                                        boolean isConsumed = (Boolean) licenseProps.get("isConsumed");
                                        if (isConsumed) {
                                            licenseLimitExceeded = true;
                                            // The list is created only when the first consumed SKU
                                            // is found, so it stays null when none are consumed.
                                            if (licenseConsumedSKUList == null) {
                                                licenseConsumedSKUList = new ArrayList();
                                            }
                                            // The SKU id is mapped to a bundle key, and the
                                            // localized name is what appears in the error message.
                                            licenseConsumedSKUList.add(rb.getString(O365MgmtHandler.getDispNameForWAADAccountSKU((String) selectedSKUList.get(j))));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (licenseLimitExceeded) {
                // Builds a comma list of the exhausted SKU display names, for example ["E3","E5"]
                // gives "E3,E5" with no trailing comma.
                String licenses = "";
                if (licenseConsumedSKUList != null) {
                    for (int k = 0; k < licenseConsumedSKUList.size(); k++) {
                        licenses = licenses + licenseConsumedSKUList.get(k);
                        if (k != (licenseConsumedSKUList.size() - 1)) {
                            licenses = licenses + ",";
                        }
                    }
                }
                nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                ArrayList errorMessageList = new ArrayList();
                Hashtable errorTable = new Hashtable();
                errorMessageList.add(errorTable);
                errorTable.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("client.users.CSVUserListener.could_not_create_o365_user_license_level_exceeded"), licenses));
                if (!isBulkMgmt) {
                    nativeStatusProps.put("CREATION_MESSAGE", errorMessageList);
                } else {
                    nativeStatusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(rb.getString("client.users.CSVUserListener.could_not_create_o365_user_license_level_exceeded"), licenses));
                }
                nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
                return;
            }

            // The combined list is used only for logging and audit. addUser receives groupList
            // alone; groups in other domains are added afterwards by addToCrossDomainGroups.
            ArrayList<String> fullGroupList = new ArrayList<>();
            fullGroupList.addAll(groupList);
            Enumeration e = otherDomainGroupList.elements();
            while (e.hasMoreElements()) {
                // Each value in otherDomainGroupList is a list of group Properties for one domain,
                // keyed by domain name. The authorization loop below reads the table the same way.
                ArrayList<Properties> groups = (ArrayList) e.nextElement();
                for (Properties otherDomainGroupProps : groups) {
                    fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
                }
            }

            // These log lines write the full property lists. The later steps log only short
            // markers.
            this.mgmtLog.log(Level.INFO, " User Creation : domainName " + domainName);
            this.mgmtLog.log(Level.INFO, " LoginId  " + loginId);
            this.mgmtLog.log(Level.INFO, " Full Name :" + userName);
            this.mgmtLog.log(Level.INFO, " propsList " + fcNativeProperties.getPropList());
            this.mgmtLog.log(Level.INFO, " modifyList " + fcNativeProperties.getModifyList());
            this.mgmtLog.log(Level.INFO, " tsList " + fcNativeProperties.getTsList());
            this.mgmtLog.log(Level.INFO, " winNTAttributeList " + fcNativeProperties.getWinNTAttributeList());
            this.mgmtLog.log(Level.INFO, " nonExchPropList " + fcNativeProperties.getNonExchAttributeList());
            this.mgmtLog.log(Level.INFO, " GroupsList " + fullGroupList);
            this.mgmtLog.log(Level.INFO, " customList " + customList);
            this.mgmtLog.log(Level.INFO, " exchCustomList " + exchCustomList);
            this.mgmtLog.log(Level.INFO, " lyncDetails " + lyncDetails);

            this.mgmtLog.log(Level.INFO, " UM Policy Details" + (Properties) props.get("msExchUMMailBoxPolicy"));
            this.mgmtLog.log(Level.INFO, " Retention Policy Details" + props.get("msExchMailboxTemplateLink"));
            this.mgmtLog.log(Level.INFO, " Managed Mailbox Policy Details::" + props.get("msExchMailboxRecipientTemplate"));
            this.mgmtLog.log(Level.INFO, " Address Policy Details" + props.get("msExchAddressBookPolicyLink"));
            this.mgmtLog.log(Level.INFO, " msExchArchiveDatabaseLink " + archiveDB);
            this.mgmtLog.log(Level.INFO, " msExchArchiveAddress " + archiveDomain);
            if (props.getProperty("homeMDB") != null) {
                this.mgmtLog.log(Level.INFO, "Home MDB: " + props.getProperty("homeMDB"));
            }

            // These keys are the same localized labels that sendSysLogs reads back, so both must
            // come from the same rb.
            auditLogProps.put(rb.getString("admp.common.attrib_disp_name.dn_domain_name"), domainName);
            auditLogProps.put(rb.getString("admp.common.attrib_disp_name.container_name"), ouName);
            auditLogProps.put(rb.getString("admp.common.attrib_disp_name.user_name"), userName);
            auditLogProps.put(rb.getString("admp.common.attrib_disp_name.sam_name"), samAccountName);
            // The lists are stored by reference. Entries appended to propList later in this
            // method, such as the mail attribute and the preventDeletion entry, therefore also
            // appear in the technician audit and the syslog.
            auditLogProps.put("propList", fcNativeProperties.getPropList());
            auditLogProps.put("modifyList", fcNativeProperties.getModifyList());
            auditLogProps.put("winNTAttributeList", fcNativeProperties.getWinNTAttributeList());
            auditLogProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.ts_properties"), fcNativeProperties.getTsList());
            auditLogProps.put("nonExchPropList", fcNativeProperties.getNonExchAttributeList());
            auditLogProps.put("groupList", fullGroupList);
            // A copy is taken, so customList itself is not changed. The Exchange custom attributes
            // are added only to this logged copy.
            ArrayList customListforLog = new ArrayList(customList);
            customListforLog.addAll(exchCustomList);
            auditLogProps.put("customList", customListforLog);
            if (props.get("msExchUMMailBoxPolicy") != null) {
                auditLogProps.put("UM Policy Details", (Properties) props.get("msExchUMMailBoxPolicy"));
            }

            if (props.get("msExchMailboxTemplateLink") != null) {
                auditLogProps.put("Retention Policy Details", props.get("msExchMailboxTemplateLink"));
            }
            if (props.getProperty("homeMDB") != null) {
                auditLogProps.put("Home MDB", props.getProperty("homeMDB"));
            }
            if (dialIn != null && !dialIn.equals("")) {
                auditLogProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.dial_in"), dialIn);
            }

            // The same Properties object later has its SCRIPT_COMMAND replaced by the masked form,
            // and the audit sees that change through this reference.
            if (props.get("customScriptDetails") != null) {
                auditLogProps.put("CustomScriptDetails", (Properties) props.get("customScriptDetails"));
            }
            if (props.get("preventDeletion") != null) {

                auditLogProps.put("preventDeletion", (String) props.get("preventDeletion"));

            }
            if (archiveDB != null) {
                auditLogProps.put("msExchArchiveDatabaseLink", archiveDB);
            }
            if (archiveDomain != null) {
                auditLogProps.put("msExchArchiveAddress", archiveDomain);
            }
            // When terminal-services settings are present, dialIn is passed as "" rather than
            // null.
            if (fcNativeProperties.getTsList().size() > 0 && dialIn == null) {
                dialIn = "";
            }
            String CREATION_STATUS = null;
            // Read once here and used for both the own-domain and the cross-domain group checks.
            Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            // Bulk runs skip the group authorization here. Single runs must be allowed to add
            // every selected group, or creation stops before any write.
            if (isBulkMgmt) {
            } else {
                // With OU delegation the check uses the delegated OU map and the include/exclude
                // group map for the add-group action of user creation. Without it, a plain check
                // on the group list decides.
                Boolean isAuthorized;
                if (isOUDelegation) {
                    HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, FcExecuteActionConstants.userCreationAddGrpActionId, this.authObject);
                    Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, FcExecuteActionConstants.userCreationAddGrpActionId, true, this.authObject);
                    isAuthorized = HelpdeskUtil.isAuthorizedToAddGroupForSUC(domainName, loginId, groupList, ouAndExcludeMapForAction, includeExcludeGroupOUMap);
                } else {
                    isAuthorized = HelpdeskUtil.isAuthorizedToAddGroupsUC(domainName, loginId, groupList);
                }
                // This failure writes only STATUS_MESSAGE and no CREATION_MESSAGE, unlike the
                // earlier gates.
                if (!isAuthorized) {
                    nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                    this.nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.common.statmsg.deny_modify_single_user_grouplist"));
                    return;
                }
            }
            // Each foreign domain is authorized separately against its own delegation.
            e = otherDomainGroupList.keys();
            while (e.hasMoreElements()) {
                String groupDomain = (String) e.nextElement();
                ArrayList<Properties> groups = otherDomainGroupList.get(groupDomain);
                ArrayList<String> tempList = new ArrayList<>();
                for (Properties otherDomainGroupProps : groups) {
                    tempList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
                }
                if (isBulkMgmt) {
                } else {
                    Boolean isAuthorized;
                    if (isOUDelegation) {
                        HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(groupDomain, FcExecuteActionConstants.userCreationAddGrpActionId, this.authObject);
                        Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, groupDomain, FcExecuteActionConstants.userCreationAddGrpActionId, true, this.authObject);
                        isAuthorized = HelpdeskUtil.isAuthorizedToAddGroupForSUC(groupDomain, loginId, tempList, ouAndExcludeMapForAction, includeExcludeGroupOUMap);
                    } else {
                        isAuthorized = HelpdeskUtil.isAuthorizedToAddGroupsUC(groupDomain, loginId, tempList);
                    }
                    if (!isAuthorized) {
                        nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                        this.nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.common.statmsg.deny_modify_single_user_grouplist"));
                        return;
                    }
                }
            }

            //User creation starts here
            processDelayTasks(fcNativeProperties);
            // On the PowerShell path only the non-Exchange attributes go in and no mailbox store
            // is passed, because the mailbox is created afterwards by createMailBox2007. The other
            // path hands the full list and store to addUser.
            if (usePowerShell) {
                // By this point processDelayTasks has run on the native properties, after every
                // gate passed, so no delayed task is handled for a rejected user. dialIn and upn
                // are passed as collected above.
                statusObject = ADHandler.addUser(domainName, loginId, ouName, userName, samAccountName, password, fcNativeProperties.getNonExchAttributeList(), fcNativeProperties.getModifyList(), fcNativeProperties.getTsList(), fcNativeProperties.getWinNTAttributeList(), groupList, fcNativeProperties.getEssentialPropertiesList(), null, dialIn, upn);
            } else {
                statusObject = ADHandler.addUser(domainName, loginId, ouName, userName, samAccountName, password, fcNativeProperties.getPropList(), fcNativeProperties.getModifyList(), fcNativeProperties.getTsList(), fcNativeProperties.getWinNTAttributeList(), groupList, fcNativeProperties.getEssentialPropertiesList(), mailBoxStore, dialIn, upn);
            }
            // This replaces nativeStatusProps completely. Anything written to it earlier in this
            // method is discarded.
            if (isBulkMgmt) {
                nativeStatusProps = getBulkUserErrorMessage(statusObject);
            } else {
                nativeStatusProps = getSingleUserErrorMessage(statusObject);
            }
            // nativeStatusProps was just replaced by the builder, so this value reflects addUser's
            // result. Every later step tests this saved copy, so a later change in
            // nativeStatusProps, such as the WARNING set for removed proxy addresses, does not
            // change which steps run.
            CREATION_STATUS = this.nativeStatusProps.getProperty("CREATION_STATUS");
            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {

                if (!customList.isEmpty()) {

                    NativeError customError = null;

                    // Custom attributes are written by a second search-and-modify on the
                    // sAMAccountName filter, because they are not part of the create call.
                    customError = ADHandler.searchAndModifyUser(domainName, loginId, ouName, searchString, null, null, customList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), false);
                    if (!isBulkMgmt) {
                        AddUserErrorHandler.setSingleUserCustomAttributesError(rb, nativeStatusProps, customError, searchString);
                    } else {
                        AddUserErrorHandler.setBulkUserCustomAttributesError(rb, nativeStatusProps, customError, searchString);
                    }

                }
            } else {
                // hasError is later read by updateAuditEntries, where it keeps the delayed-task
                // note out of the audit status.
                this.hasError = Boolean.TRUE;
            }
            // Send-as rights are applied even when creation failed. Their error is only appended
            // to the status.
            if (props.get("sendAs") != null) {
                Hashtable sendAsResultHash = new Hashtable();
                String sendAsErrorMsg = "";
                ArrayList sendAsSidList = (ArrayList) props.get("sendAs");
                // The rights are applied to the DN built from the escaped name and the resolved
                // OU.
                sendAsResultHash = this.updateSendAsAttribute(sendAsSidList, distinguishedName, "add");
                sendAsErrorMsg = this.getErrorStringForSendAs(sendAsResultHash, sendAsErrorMsg);
                if (sendAsErrorMsg.trim().length() > 0) {
                    if (!isBulkMgmt) {
                        setSingleUserErrorMessage(sendAsErrorMsg);
                    } else {
                        // The send-as text is passed through rb.getString before it is appended to
                        // the bulk message string.
                        nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(sendAsErrorMsg));
                    }
                }
            }

            // The remote mailbox step runs only after a non-severe creation with waadRemoteMailbox
            // set to "true", case ignored.
            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE") && (enableRemoteMailbox != null && enableRemoteMailbox.equalsIgnoreCase("true"))) {

                String remoteMbxResult = "";
                // The server details come from the admin group, or from the mailbox server when
                // one was given.
                if (exchangeServerDetails != null && exchangeServerDetails.size() > 0) {
                    remoteMbxResult = ADHandler.enableRemoteMailbox(domainName, loginId, distinguishedName, remoteRoutingAddress, enableArchiveMailbox, exchangeServerDetails);
                    mgmtLog.log(Level.INFO, " FcUserCreation remoteMbxResult :" + remoteMbxResult);
                    // An empty result means the remote mailbox was enabled. Only then are the
                    // proxy addresses pushed with Set-RemoteMailbox.
                    if (newProxyAddressList.size() != 0 && remoteMbxResult.length() == 0) {
                        PowerShellCommand powerShellCommand = new PowerShellCommand("Set-RemoteMailbox");
                        // The remote routing address is used as the identity, so the command
                        // targets the remote mailbox just enabled.
                        powerShellCommand.setIdentity(remoteRoutingAddress);
                        powerShellCommand.addParameter("EmailAddresses", newProxyAddressList);
                        if (waadExchPoliciesExcluded) {
                            powerShellCommand.addParameter("EmailAddressPolicyEnabled", false);
                        }
                        remoteMbxResult = ADHandler.executePowershellCMD(domainName, loginId, distinguishedName, powerShellCommand, exchangeServerDetails);
                    }
                } else {
                    // Without server details the result is a bundle key, which the message below
                    // translates through rb.
                    remoteMbxResult = rb.getString("admp.mgmt.contact_mgmt.create_contact.input_text.no_exch_admin_grps_available");
                }
                if (remoteMbxResult.length() != 0) {
                    if (!isBulkMgmt) {
                        // Single mode keeps the text in rusMessage, which updateAuditEntries and
                        // the response append to the status. Bulk mode appends it to the
                        // CREATION_MESSAGE string instead.
                        rusMessage = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_creating_remote_mailbox"), rb.getString(remoteMbxResult)) + rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
                    } else {
                        nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_creating_remote_mailbox"), rb.getString(remoteMbxResult)));
                    }
                }
            }
            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                // For Exchange 2003 the status tells the user that the mailbox appears only after
                // the recipient update interval.
                if (mailBoxEnabled && exchVersion == 2003) {
                    // Each later single-mode step assigns rusMessage rather than adding to it, so
                    // only the most recent text remains, except where the thumbnail success text
                    // is appended.
                    rusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.mailboxes_get_reflected_according_update_interval_RUS");
                }

                if (mailBoxEnabled) {
                    // The legacy Exchange DN of the server, the sAMAccountName and the domain are
                    // what the notification thread receives for the mailbox.
                    notifExchProps = new Properties();
                    // exchangeServerDetails is always set whenever mailBoxEnabled is true, because
                    // both are assigned in the same branch above.
                    notifExchProps.put("serverLegacyDN", exchangeServerDetails.get("LEGACY_EXCHANGE_DN"));
                    notifExchProps.put("sAMAccountName", samAccountName);
                    notifExchProps.put("domainName", domainName);
                }
                if (newCantChangePwdValue) {
                    // The extended rights are fetched once and kept across users. reInit does not
                    // clear this field.
                    if (extendedRightProps == null) {
                        extendedRightProps = ADHandler.getExtendedRights(domainName, loginId, "{BF967ABA-0DE6-11D0-A285-00AA003049E2}");
                    }
                    UserMgmtUtil.setUserCannotChangePass(newCantChangePwdValue, newCantChangePwdValue, domainName, loginId, distinguishedName, new String(), extendedRightProps);
                }


                ArrayList mbrRights = new ArrayList();
                // mbrRights stays empty unless mailbox permissions were given and a mailbox is
                // enabled. Its Properties entries are changed in place below and then handed
                // unchanged to the mailbox step.
                if (permissionProps.containsKey("mailBox") && mailBoxEnabled) {
                    Properties mailBoxPermissionProp = (Properties) permissionProps.get("mailBox");
                    mbrRights = (ArrayList) mailBoxPermissionProp.get("folderPermissions");
                    for (Object object : mbrRights) {
                        Properties properties = (Properties) object;
                        String objectDN = properties.getProperty("DN");
                        // The "%userName%" placeholder stands for the new user. It becomes
                        // "S-1-5-10" on the PowerShell path and the escaped DN otherwise.
                        if (objectDN.equalsIgnoreCase("%userName%")) {
                            properties.remove("DN");
                            properties.put("DN", ((usePowerShell) ? "S-1-5-10" : CommonUtil.escapeDN(distinguishedName)));
                            continue;
                        }
                        // On the non-PowerShell path every other DN is only escaped, and the SID
                        // lookup is skipped.
                        if (!usePowerShell) {
                            properties.put("DN", CommonUtil.escapeDN((String) properties.get("DN")));
                            continue;
                        }
                        // On the PowerShell path other DNs are resolved to SID strings. A DN with
                        // no SID match is left unchanged.
                        ArrayList list = UserPermissionsUtil.searchSIDs("DN_STRING", objectDN, domainName);
                        if (list.size() > 0) {
                            Properties sidProp = (Properties) list.get(0);
                            String objectSID = sidProp.getProperty("SID_STRING");
                            properties.put("DN", objectSID);
                        }
                    }

                }
                String message = "";
                if (usePowerShell) {
                    if (mailBoxEnabled) {
                        // On this path the permission list goes in with the mailbox creation. The
                        // non-PowerShell path applies it afterwards through setMailBoxPermission.
                        message = ADHandler.createMailBox2007(domainName, loginId.longValue(), distinguishedName, mailAlias, mailBoxStore, exchangeServerDetails, mbrRights);
                        if (message.length() != 0) {
                            if (!isBulkMgmt) {
                                rusMessage = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.legacy_mailbox_created"), rb.getString(message)) + rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
                            } else {
                                nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.legacy_mailbox_created"), rb.getString(message)));
                            }
                        }
                        // An archive is attempted when both values are non-null and not both
                        // empty. A non-empty archive domain makes the archive remote.
                        if (archiveDB != null && archiveDomain != null && !(archiveDB.equals("") && archiveDomain.equals(""))) {
                            // An archive on this path needs version 2010 or later. Older versions
                            // get only a message and no archive call.
                            if (exchVersion >= 2010) {
                                boolean isRemote = false;
                                if (!archiveDomain.equals("")) {
                                    isRemote = true;
                                }
                                String msg = "";
                                msg = ADHandler.enableArchiveMailbox(domainName, loginId.longValue(), distinguishedName, archiveDB, archiveDomain, exchangeServerDetails, isRemote);
                                if (msg.trim().length() > 0) {
                                    if (!isBulkMgmt) {
                                        rusMessage = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"), rb.getString(msg)) + rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
                                    } else {
                                        nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"), rb.getString(msg)));
                                    }
                                }
                            } else {
                                rusMessage = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.archive_mail"), rb.getString("")) + MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_archive_mail"), rb.getString(mailBoxStore)) + rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
                            }
                        }
                        if (exchangePhotoFilePath != null) {
                            boolean setThumbnailPhoto = false;
                            // The photo is set through Exchange only above version 2010. If that
                            // fails, or the version is older, the thumbnailPhoto attribute is
                            // written instead.
                            if (exchVersion > 2010) {
                                String msg = "";
                                msg = ADHandler.setExchangePhoto(domainName, loginId, distinguishedName, exchangePhotoFilePath, exchangeServerDetails);
                                if (msg.trim().length() > 0) {
                                    if (!isBulkMgmt) {
                                        rusMessage = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.exchange_photo"), rb.getString(msg));
                                    } else {
                                        nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.exchange_photo"), rb.getString(msg)));
                                    }
                                    setThumbnailPhoto = true;
                                }
                            } else {
                                if (!isBulkMgmt) {
                                    rusMessage = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.exchange_photo"), rb.getString("")) + rb.getString("admp.mgmt.user_mgmt.create_mailbox.error.user_photo_version");
                                } else {
                                    nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.exchange_photo"), rb.getString("")) + rb.getString("admp.mgmt.user_mgmt.create_mailbox.error.user_photo_version"));
                                }
                                setThumbnailPhoto = true;
                                setThumbnailPhoto = true;
                            }
                            if (setThumbnailPhoto) {
                                // The hash stored in props is reused: the thumbnail attribute is
                                // written into it, and it becomes the single entry of the modify
                                // list.
                                Hashtable hash = (Hashtable) props.get("exchangePhoto");
                                String uniqueOperationId = (String) hash.get("UNIQUE_OPERATION_ID");
                                File photoFile = UserPhotoMgmtUtil.getMatchingFileForExecution(exchangePhotoFilePath, "thumbnailPhoto", uniqueOperationId);
                                if (photoFile != null && photoFile.exists()) {
                                    ArrayList<Hashtable> list = new ArrayList();
                                    UserPhotoMgmtUtil.updateHashWithThumbnailPhotoAttribute(photoFile, hash);
                                    list.add(hash);
                                    NativeError thumbnailPhotoError = ADHandler.searchAndModifyUser(domainName, loginId, ouName, searchString, null, null, list, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), false);
                                    // Success is judged by an empty error list under the
                                    // search-filter key; a failure adds no message here.
                                    if (thumbnailPhotoError.getErrorList(searchString).size() == 0) {
                                        if (!isBulkMgmt) {
                                            rusMessage = rusMessage + " " + rb.getString("admp.mgmt.user_mgmt.photo_mgmt.thumbnailphoto_attrib_updated_successfully") + " " + rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
                                        } else {
                                            nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString("admp.mgmt.user_mgmt.photo_mgmt.thumbnailphoto_attrib_updated_successfully"));
                                        }
                                    }
                                }
                            }
                        }
                        if (props.get("msExchMailboxTemplateLink") != null) {
                            String retentionPolicy = props.getProperty("msExchMailboxTemplateLink");
                            if (mailBoxServer != null) {
                                // The server name is the text after the last lower-case "cn=", for
                                // example "...,cn=MBX01" gives "MBX01". A DN written with "CN="
                                // does not match, and the policy step is skipped.
                                int index = mailBoxServer.lastIndexOf("cn=");
                                if (index != -1 && mailBoxServer.trim().length() > (index + 3)) {
                                    String exchangeServerName = mailBoxServer.substring(index + 3);
                                    String retentionPolicyResult = ADHandler.applyRetentionPolicy(domainName, loginId, exchangeServerName, distinguishedName, retentionPolicy, exchangeServerDetails);
                                    if (retentionPolicyResult.trim().length() > 0) {
                                        if (!isBulkMgmt) {
                                            setSingleUserErrorMessage(retentionPolicyResult);
                                        } else {
                                            nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(retentionPolicyResult));
                                        }
                                    }
                                }
                            }
                        }
                        // The server name is taken the same way as for the retention policy, so
                        // the same "cn=" rule applies.
                        if (props.get("msExchMailboxRecipientTemplate") != null) {

                            String retentionPolicy = props.getProperty("msExchMailboxRecipientTemplate");
                            if (mailBoxServer != null) {
                                int index = mailBoxServer.lastIndexOf("cn=");
                                if (index != -1 && mailBoxServer.trim().length() > (index + 3)) {
                                    String exchangeServerName = mailBoxServer.substring(index + 3);
                                    String managedMailboxResult = ADHandler.applyManagedMBPolicy(domainName, loginId, exchangeServerName, distinguishedName, retentionPolicy, exchangeServerDetails);
                                    if (managedMailboxResult.trim().length() > 0) {
                                        if (!isBulkMgmt) {
                                            setSingleUserErrorMessage(managedMailboxResult);
                                        } else {
                                            nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(managedMailboxResult));
                                        }
                                    }
                                }
                            }
                        }
                        // updateMailServer receives the propList that the modify below writes,
                        // together with this mailbox's server details, so it runs before that
                        // modify.
                        MgmtUtil.updateMailServer(fcNativeProperties.getPropList(), exchangeServerDetails);
                    } else if (mailEnabled) {
                        // The mail-enabled path passes the alias and target address and no
                        // permissions. Its message handling mirrors the mailbox branch.
                        message = ADHandler.createMailEnabled2007(domainName, loginId, distinguishedName, mailAlias, targetAddress, exchangeServerDetails);
                        if (message.length() != 0) {
                            if (!isBulkMgmt) {
                                rusMessage = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.mail_enabled"), rb.getString(message)) + rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot");
                            } else {
                                nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.mail_enabled"), rb.getString(message)));
                            }
                        }
                    }
                    // An empty message means the mailbox or mail-enabling step succeeded, so the
                    // hide-from-address-lists flag can be set.
                    if (message.length() == 0) {
                        if (props.get("msExchHideFromAddressLists") != null && (props.getProperty("msExchHideFromAddressLists").equalsIgnoreCase("true"))) {
                            String hideFromAddrListErr = ADHandler.setExchangeAttribute(domainName, loginId.longValue(), distinguishedName, mailType, "true", exchangeServerDetails, "msExchHideFromAddressLists");
                            if (hideFromAddrListErr.trim().length() > 0) {
                                if (!isBulkMgmt) {
                                    setSingleUserErrorMessage(hideFromAddrListErr);
                                } else {
                                    nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(hideFromAddrListErr));
                                }
                            }
                        }

                    } else {
                        if (props.getProperty("mailAttribtueValue") != null && !msExchPoliciesExcluded) {
                            Hashtable mailAttrHash = new Hashtable();
                            mailAttrHash.put("ATTRIB_VALUE", (String) props.get("mailAttribtueValue"));
                            mailAttrHash.put("ATTRIB_COLUMN_NAME", "EMAIL_ADDRESS");
                            mailAttrHash.put("ATTRIB_LDAP_NAME", "mail");
                            mailAttrHash.put("ATTRIB_DATA_TYPE", 1);
                            mailAttrHash.put("DATA_HANDLER_TYPE", new Long(3));
                            mailAttrHash.put("ATTRIB_VALUE_COUNT", new Long(1));
                            // When the mail-enabling step reports a message, the "mail" attribute
                            // is written directly instead. Control code 2 is used for a non-empty
                            // value and 1 for an empty one.
                            mailAttrHash.put("DW_CONTROL_CODE", (((String) props.get("mailAttribtueValue")).length() > 0) ? new Long(2) : new Long(1));
                            fcNativeProperties.getPropList().add(mailAttrHash);
                        }
                    }

                    // The Exchange attributes left in propList are written only now, because they
                    // need the mailbox to exist.
                    NativeError exchPropError = ADHandler.searchAndModifyUser(domainName, loginId, ouName, searchString, null, null, fcNativeProperties.getPropList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), false);
                    if (!isBulkMgmt) {
                        AddUserErrorHandler.setSingleUserExchangeAttributesError(rb, nativeStatusProps, exchPropError, searchString);
                    } else {
                        AddUserErrorHandler.setBulkUserExchangeAttributesError(rb, nativeStatusProps, exchPropError, searchString);
                    }
                    // The Exchange custom attributes are written by their own modify after the
                    // propList one, and their errors are recorded separately.
                    if (!exchCustomList.isEmpty()) {

                        NativeError customError = ADHandler.searchAndModifyUser(domainName, loginId, ouName, searchString, null, null, exchCustomList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), false);
                        if (!isBulkMgmt) {
                            AddUserErrorHandler.setSingleUserCustomAttributesError(rb, nativeStatusProps, customError, searchString);
                        } else {
                            AddUserErrorHandler.setBulkUserCustomAttributesError(rb, nativeStatusProps, customError, searchString);
                        }
                    }

                    // UM is enabled only for a mailbox whose creation returned no message.
                    if (mailBoxEnabled && message.length() == 0) {
                        if (props.get("msExchUMMailBoxPolicy") != null) {
                            Properties umPolicyDetails = (Properties) props.get("msExchUMMailBoxPolicy");
                            this.mgmtLog.log(Level.INFO, " umPolicyDetails " + umPolicyDetails);
                            if (mailBoxServer != null) {
                                int index = mailBoxServer.lastIndexOf("cn=");
                                if (index != -1 && mailBoxServer.trim().length() > (index + 3)) {
                                    String exchangeServerName = mailBoxServer.substring(index + 3);
                                    // Each UM field is read from the policy Properties by key and
                                    // passed as a String. An absent key passes null.
                                    String umPolicyResult = ADHandler.enableUMMailbox(domainName, loginId, exchangeServerName, distinguishedName, (String) umPolicyDetails.get("policyName"), (String) umPolicyDetails.get("extension"), (String) umPolicyDetails.get("pin"), (String) umPolicyDetails.get("resetPin"), (String) umPolicyDetails.get("SIPResourceIdentifier"), exchangeServerDetails);
                                    if (umPolicyResult.trim().length() > 0) {
                                        if (!isBulkMgmt) {
                                            setSingleUserErrorMessage(umPolicyResult);
                                        } else {
                                            nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(umPolicyResult));
                                        }

                                    }
                                }
                            }
                        }

                    }
                } else if (mailBoxEnabled) {
                    // The non-PowerShell mailbox was created by addUser itself, so only the
                    // permissions remain to be set, and their errors are filed under
                    // "mailBoxRights".
                    NativeError nativeError = ADHandler.setMailBoxPermission(domainName, loginId, mbrRights, distinguishedName);
                    if (!isBulkMgmt) {
                        AddUserErrorHandler.setSingleUserHFError(rb, domainName, nativeStatusProps, nativeError, "mailBoxRights");
                    } else {
                        AddUserErrorHandler.setBulkUserHFError(rb, domainName, nativeStatusProps, nativeError, "mailBoxRights");
                    }
                }
            }



            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                boolean isDomainUserAMember = false;
                boolean isDomainUserPrimaryGrp = false;
                // Both flags must be Boolean when present. Absent keys leave them false, which
                // allows the explicit Domain Users add below.
                if (props.get("domainUsersGroupAvailable") != null) {
                    isDomainUserAMember = (Boolean) props.get("domainUsersGroupAvailable");
                }
                if (props.get("isDomainUsersPrimaryGroup") != null) {
                    isDomainUserPrimaryGrp = (Boolean) props.get("isDomainUsersPrimaryGroup");
                }
                // The user is added to Domain Users explicitly only when that group is neither a
                // membership nor the primary group, and its SID is known. A failure is reported
                // but does not stop the run.
                if (!isDomainUserAMember && !isDomainUserPrimaryGrp && (props.get("domainUserGroupSid") != null)) {
                    ArrayList list = new ArrayList();
                    Properties p = new Properties();
                    p.put("ATTRIB_VALUE", distinguishedName);
                    p.put("ATTRIB_VALUE_COUNT", new Long(1));
                    p.put("DATA_HANDLER_TYPE", new Long(3));
                    p.put("ATTRIB_LDAP_NAME", "member");
                    p.put("DW_CONTROL_CODE", new Long(4));
                    list.add(p);
                    try {
                        // The group is addressed by the SID from props, with the user DN as the
                        // member value. Only a LocalizedException is caught here; any other
                        // exception goes to the outer catch and marks the run SEVERE.
                        ADHandlerForMgmt.modifyGroup(domainName, loginId, (String) props.get("domainUserGroupSid"), distinguishedName, list, null);
                    } catch (LocalizedException exp) {
                        String modifyGroupError = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.err_msg_setting_group"), exp.getMessage(rb));
                        if (isBulkMgmt) {
                            this.nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + modifyGroupError);
                        } else {
                            setSingleUserErrorMessage(modifyGroupError);
                        }
                    }
                }
            }

            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                if (!otherDomainGroupList.isEmpty()) {
                    // The returned builder collects the errors from adding the user to each
                    // other-domain group. An empty builder means no error.
                    StringBuilder otherDomainGroupError = addToCrossDomainGroups(domainName, distinguishedName);
                    if (otherDomainGroupError.length() > 0) {
                        String otherDomainGroupErrorStr = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.err_msg_other_domain_groups_str"), otherDomainGroupError.toString());
                        if (isBulkMgmt) {
                            this.nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + otherDomainGroupErrorStr);
                        } else {
                            setSingleUserErrorMessage(otherDomainGroupErrorStr);
                        }
                    }
                }
                // Runs after cross-domain membership, so all group errors are reported together.
                setGroupErrorMessage();
            }

            NativeError nativeError;
            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                if (this.permissionProps.containsKey("profilePath")) {
                    Properties properties = (Properties) this.permissionProps.get("profilePath");
                    // The flag passed to createFolder depends only on the form's inherit choice.
                    long inheritLong = ((Boolean) properties.get("inheritPermissions")).booleanValue() ? 536870912L : 2147483648L;
                    String profilePath = (String) properties.get("folderpath");
                    // The folder gets the escaped user DN and the configured permissions. The
                    // profile path is recorded in the audit table whatever the result.
                    nativeError = ADHandlerForMgmt.createFolder(domainName, loginId, profilePath, null, CommonUtil.escapeDN(distinguishedName), (ArrayList) properties.get("folderPermissions"), inheritLong);
                    auditLogProps.put(rb.getString("admp.ad_explorer.view_props.user.attrib_disp_name.profile_path"), profilePath);
                    if (!isBulkMgmt) {
                        AddUserErrorHandler.setSingleUserHFError(rb, domainName, nativeStatusProps, nativeError, "profilePath");
                    } else {
                        AddUserErrorHandler.setBulkUserHFError(rb, domainName, nativeStatusProps, nativeError, "profilePath");
                    }

                    String vistaprofile = (String) properties.get("createVistaProfile");
                    // A non-empty suffix creates a second profile folder, for example
                    // "\\srv\p\ann" with "V2" gives "\\srv\p\ann.V2". The property must be
                    // present, even as "".
                    if (vistaprofile.length() > 0) {
                        profilePath = profilePath + "." + (String) properties.get("createVistaProfile");
                        NativeError nativeError1 = ADHandlerForMgmt.createFolder(domainName, loginId, profilePath, null, CommonUtil.escapeDN(distinguishedName), (ArrayList) properties.get("folderPermissions"), inheritLong);
                        if (!isBulkMgmt) {
                            AddUserErrorHandler.setSingleUserHFError(rb, domainName, nativeStatusProps, nativeError1, "vistaprofilePath");
                        } else {
                            AddUserErrorHandler.setBulkUserHFError(rb, domainName, nativeStatusProps, nativeError1, "vistaprofilePath");
                        }
                    }

                }
                if (this.permissionProps.containsKey("tsProfilePath")) {
                    Properties properties = (Properties) this.permissionProps.get("tsProfilePath");
                    // Same handling as the profile path, with the terminal-services profile label
                    // in the audit table; no second folder is made for it.
                    long inheritLong = ((Boolean) properties.get("inheritPermissions")).booleanValue() ? 536870912L : 2147483648L;
                    String profilePath = (String) properties.get("folderpath");
                    nativeError = ADHandlerForMgmt.createFolder(domainName, loginId, profilePath, null, CommonUtil.escapeDN(distinguishedName), (ArrayList) properties.get("folderPermissions"), inheritLong);
                    auditLogProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.ts_profile_path"), profilePath);
                    if (!isBulkMgmt) {
                        AddUserErrorHandler.setSingleUserHFError(rb, domainName, nativeStatusProps, nativeError, "tsProfilePath");
                    } else {
                        AddUserErrorHandler.setBulkUserHFError(rb, domainName, nativeStatusProps, nativeError, "tsProfilePath");
                    }

                }
                if (this.permissionProps.containsKey("homeFolder")) {
                    Properties properties = (Properties) this.permissionProps.get("homeFolder");
                    // remoteHomeDir must be present, or equals throws and the run ends SEVERE in
                    // the catch block.
                    String remoteHomeDir = (String) properties.get("remoteHomeDir");
                    // Folders are created only for paths starting with a backslash. Local-style
                    // paths are stored on the user but never created.
                    if (!remoteHomeDir.equals("") && remoteHomeDir.startsWith("\\")) {
                        long inheritLong = ((Boolean) properties.get("inheritPermissions")).booleanValue() ? 536870912L : 2147483648L;
                        nativeError = ADHandlerForMgmt.createFolder(domainName, loginId, remoteHomeDir, null, CommonUtil.escapeDN(distinguishedName), (ArrayList) properties.get("folderPermissions"), inheritLong);
                        auditLogProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.remote_home_dir"), remoteHomeDir);
                        if (!isBulkMgmt) {
                            AddUserErrorHandler.setSingleUserHFError(rb, domainName, nativeStatusProps, nativeError, "homeDir");
                        } else {
                            AddUserErrorHandler.setBulkUserHFError(rb, domainName, nativeStatusProps, nativeError, "homeDir");
                        }

                        // A share is made only when the folder was created without errors and the
                        // form asked for one.
                        if (nativeError.getErrors() == null && (Boolean) properties.get("createShare")) {
                            // The share is made on the given server with the configured share
                            // name, local path and permissions; its errors are filed under
                            // "homeDirShare".
                            NativeError nativeError2 = ADHandler.shareFolder(domainName, loginId, (String) properties.get("serverName"), (String) properties.get("shareName"), (String) properties.get("localPath"), (ArrayList) properties.get("sharePermissions"));
                            if (!isBulkMgmt) {
                                AddUserErrorHandler.setSingleUserHFError(rb, domainName, nativeStatusProps, nativeError2, "homeDirShare");
                            } else {
                                AddUserErrorHandler.setBulkUserHFError(rb, domainName, nativeStatusProps, nativeError2, "homeDirShare");
                            }

                        }

                    }
                }
                if (this.permissionProps.containsKey("tsHomeFolder")) {
                    Properties properties = (Properties) this.permissionProps.get("tsHomeFolder");
                    String tsRemoteHomeDir = (String) properties.get("remoteHomeDir");
                    if (!tsRemoteHomeDir.equals("") && tsRemoteHomeDir.startsWith("\\")) {
                        long inheritLong = ((Boolean) properties.get("inheritPermissions")).booleanValue() ? 536870912L : 2147483648L;
                        nativeError = ADHandlerForMgmt.createFolder(domainName, loginId, tsRemoteHomeDir, null, CommonUtil.escapeDN(distinguishedName), (ArrayList) properties.get("folderPermissions"), inheritLong);
                        auditLogProps.put(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.ts_remote_home_dir"), tsRemoteHomeDir);
                        if (!isBulkMgmt) {
                            AddUserErrorHandler.setSingleUserHFError(rb, domainName, nativeStatusProps, nativeError, "tsHomeDir");
                        } else {
                            AddUserErrorHandler.setBulkUserHFError(rb, domainName, nativeStatusProps, nativeError, "tsHomeDir");
                        }
                        if (nativeError.getErrors() == null && (Boolean) properties.get("createShare")) {
                            NativeError nativeError2 = ADHandler.shareFolder(domainName, loginId, (String) properties.get("serverName"), (String) properties.get("shareName"), (String) properties.get("localPath"), (ArrayList) properties.get("sharePermissions"));
                            if (!isBulkMgmt) {
                                AddUserErrorHandler.setSingleUserHFError(rb, domainName, nativeStatusProps, nativeError2, "tsHomeDirShare");
                            } else {
                                AddUserErrorHandler.setBulkUserHFError(rb, domainName, nativeStatusProps, nativeError2, "tsHomeDirShare");
                            }
                        }

                    }
                }

                // isLyncEnabled and lyncDetails come from the collected properties. lyncDetails
                // must carry the pool name and SIP address whenever the flag is set.
                if (isLyncEnabled) {
                    String referrerPoolName = (String) lyncDetails.get("lyncRegistrarPoolName");
                    String primarySIPAddress = (String) lyncDetails.get("lyncSipAddress");
                    if (!primarySIPAddress.startsWith("sip:") && !primarySIPAddress.startsWith("SIP:")) {
                        primarySIPAddress = "sip:" + primarySIPAddress;
                    }
                    boolean lyncEnabled = true;
                    // The same domain controller is used for enabling, policies and telephony, so
                    // each later call sees the earlier change.
                    String dcFqdn = getValidDCForLyncOperations(domainName, loginId, ouName);
                    // An empty result means success. Any other text is a bundle key that is
                    // reported, and it stops the policy and telephony steps.
                    String errorMessage = ADHandler.enableUserForLync(upn, referrerPoolName, primarySIPAddress, domainName, loginId, dcFqdn);
                    if (errorMessage.length() != 0) {
                        this.mgmtLog.log(Level.INFO, " lync_enabling_error " + errorMessage);
                        if (!isBulkMgmt) {
                            setSingleUserErrorMessage(rb.getString("admp.mgmt.user_mgmt.cre_single_user.error_str.error_enabling_user") + " - " + rb.getString(errorMessage));
                        } else {
                            nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString("admp.mgmt.user_mgmt.cre_single_user.error_str.error_enabling_user") + " " + rb.getString(errorMessage));
                        }
                        lyncEnabled = false;
                    }
                    if (lyncEnabled) {
                        ArrayList policyList = (ArrayList) lyncDetails.get("lyncPolicies");
                        if (policyList != null) {
                            // The policies are converted by getPoliciesForAD before granting. Each
                            // result carries IsSuccess and POLICY_TYPE.
                            ArrayList policyListForAD = FcLayoutUtil.getPoliciesForAD(policyList);
                            ArrayList grantPolicyErrors = ADHandlerForMgmt.grantPolicyforUser(policyListForAD, upn, domainName, loginId, referrerPoolName, dcFqdn);
                            for (int errorIndex = 0; errorIndex < grantPolicyErrors.size(); errorIndex++) {
                                Properties policyStatusProp = (Properties) grantPolicyErrors.get(errorIndex);
                                String policyError = (String) policyStatusProp.get("IsSuccess");
                                String policyName = rb.getString("admp.mgmt.user_mgmt.cre_template.heading_" + (String) policyStatusProp.get("POLICY_TYPE"));
                                // Only a non-empty IsSuccess other than "true" counts as an error,
                                // and its text is looked up as a bundle key.
                                if (policyError != null && policyError.length() > 0 && !policyError.equalsIgnoreCase("true")) {
                                    if (!isBulkMgmt) {
                                        setSingleUserErrorMessage(rb.getString(policyError));
                                    } else {
                                        nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString(policyError));
                                    }
                                }
                            }
                        }
                        String lineURI = (String) lyncDetails.get("lyncLineUri");
                        String lineServerURI = (String) lyncDetails.get("lyncLineServerUri");
                        String telephonyType = (String) lyncDetails.get("lyncTelephonyType");
                        ArrayList telephonyList = new ArrayList();
                        // Each non-blank URI becomes one PARAMETER and VALUE pair for the
                        // telephony call.
                        if (lineURI != null && lineURI.trim().length() > 0) {
                            Properties telephonyProp = new Properties();
                            telephonyProp.put("PARAMETER", "LineURI");
                            telephonyProp.put("VALUE", lineURI);
                            telephonyList.add(telephonyProp);
                        }
                        if (lineServerURI != null && lineServerURI.trim().length() > 0) {
                            Properties telephonyProp = new Properties();
                            telephonyProp.put("PARAMETER", "LineServerURI");
                            telephonyProp.put("VALUE", lineServerURI);
                            telephonyList.add(telephonyProp);
                        }
                        // "PcToPcOnly" adds no parameter. "RemoteCallControlOnly" turns on remote
                        // call control and disables audio and video. Any other type is used
                        // directly as the switch name set to $true.
                        if (telephonyType != null && telephonyType.trim().length() > 0 && !telephonyType.equalsIgnoreCase("PcToPcOnly")) {
                            if (telephonyType.equalsIgnoreCase("RemoteCallControlOnly")) {
                                Properties telephonyProp1 = new Properties();
                                Properties telephonyProp2 = new Properties();
                                telephonyProp1.put("PARAMETER", "RemoteCallControlTelephonyEnabled");
                                telephonyProp1.put("VALUE", "$true");
                                telephonyProp2.put("PARAMETER", "AudioVideoDisabled");
                                telephonyProp2.put("VALUE", "$true");
                                telephonyList.add(telephonyProp1);
                                telephonyList.add(telephonyProp2);
                            } else {
                                Properties telephonyProp = new Properties();
                                telephonyProp.put("PARAMETER", telephonyType);
                                telephonyProp.put("VALUE", "$true");
                                telephonyList.add(telephonyProp);
                            }

                        }
                        if (telephonyList.size() > 0) {
                            String telephonyError = ADHandlerForMgmt.enableTelephonyOptions(upn, telephonyList, domainName, loginId, referrerPoolName, dcFqdn);
                            if (telephonyError.length() != 0) {
                                this.mgmtLog.log(Level.INFO, " lync_telephony_error " + telephonyError);
                                if (!isBulkMgmt) {
                                    setSingleUserErrorMessage(rb.getString("admp.mgmt.user_mgmt.cre_single_user.error_str.error_setting_telephony_options") + " - " + rb.getString(telephonyError));
                                } else {
                                    nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + rb.getString("admp.mgmt.user_mgmt.cre_single_user.error_str.error_setting_telephony_options") + " " + rb.getString(telephonyError));
                                }
                            }
                        }
                    }
                }
            }

            // Proxy addresses dropped because another user already holds them downgrade the result
            // to WARNING and list each address with its owner.
            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE") && removedProxyAddresses.size() > 0) {
                StringBuilder proxyError = new StringBuilder();
                for (int index = 0; index < removedProxyAddresses.size(); index++) {
                    // Each entry carries the dropped address and the user who already holds it.
                    // For example two entries give two formatted parts joined by ", ".
                    Hashtable hash = removedProxyAddresses.get(index);
                    if (index > 0) {
                        proxyError.append(", ");
                    }
                    String proxyAddress = (String) hash.get("PROXY_ADDRESS");
                    String assignedUserName = (String) hash.get("USER_NAME");
                    proxyError.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_proxy_already_exist_for_the_user"), proxyAddress, assignedUserName));
                }
                String proxyErrorString = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.error_str.error_removed_proxy_addresses"), proxyError.toString());
                if (isBulkMgmt) {
                    this.nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + proxyErrorString);
                } else {
                    Hashtable errorHash = new Hashtable();
                    errorHash.put("ERROR_MESSAGE", proxyErrorString);
                    // The "." native text makes updateAuditEntries add " ." after the message when
                    // it builds the audit status.
                    errorHash.put("NATIVE_ERROR_MESSAGE", ".");
                    if (this.nativeStatusProps.get("CREATION_MESSAGE") == null) {
                        ArrayList<Hashtable> errorList = new ArrayList();
                        errorList.add(errorHash);
                        this.nativeStatusProps.put("CREATION_MESSAGE", errorList);
                    } else {
                        ((ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE")).add(errorHash);
                    }
                }
                nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
                nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
                nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            }

            ArrayList propList = fcNativeProperties.getPropList();
            if (!CREATION_STATUS.equals("SEVERE") && props.get("preventDeletion") != null) {
                String preventDeletion = (String) props.get("preventDeletion");
                if (preventDeletion.equalsIgnoreCase("true")) {
                    // The DN is rebuilt from the escaped userName and the resolved ouName, giving
                    // the same string as distinguishedName.
                    updatePreventDeletion("CN=" + userName + "," + ouName, "add");
                    String defaultNamingcontext = DomainUtil.getDefaultNamingContext(domainName);
                    // The parent container is protected too, unless the user sits directly in the
                    // domain root.
                    if (!ouName.equalsIgnoreCase(defaultNamingcontext)) {
                        updateParent(ouName);
                    }
                }

                // This entry is appended to propList after every AD write of propList, so it
                // reaches the audit and syslog lists and not the directory. It is added whatever
                // value preventDeletion holds.
                Properties grpList = new Properties();
                grpList.put("ATTRIB_LDAP_NAME", "preventDeletion");
                grpList.put("ATTRIB_VALUE", (String) props.get("preventDeletion"));
                propList.add(grpList);
            }
            Properties customScriptProps = (Properties) props.get("customScriptDetails");
            if (customScriptProps != null) {
                // IGNORE_WARNING must be present as a Boolean, or the cast or unboxing throws.
                boolean ignoreWarning = ((Boolean) customScriptProps.get("IGNORE_WARNING")).booleanValue();
                // The script runs only on SUCCESS, or on WARNING when the script allows warnings.
                if (CREATION_STATUS.equalsIgnoreCase("SUCCESS") || (ignoreWarning && CREATION_STATUS.equalsIgnoreCase("WARNING"))) {
                    // The script receives the escaped userName as OBJECT_NAME.
                    customScriptProps.put("OBJECT_NAME", userName);
                    customScriptResult = customScriptExecution(customScriptProps);
                    // Only bulk mode appends the script result here. Single mode shows it through
                    // customScriptResult, which setStatusMsgForResponse places on the request.
                    if (isBulkMgmt && (customScriptResult != null) && !customScriptResult.equals("")) {
                        this.nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + customScriptResult);
                    }
                }
                // Whether or not the script ran, the stored command is then swapped for its masked
                // form, when one is given, so audit and syslog never see the unmasked text.
                if (customScriptProps.get("SCRIPT_COMMAND_MASKED") != null) {
                    customScriptProps.put("SCRIPT_COMMAND", customScriptProps.get("SCRIPT_COMMAND_MASKED"));
                }
            }

            // Without a mailbox server the photo can only go into thumbnailPhoto. The earlier
            // message that the Exchange photo cannot be set is kept and extended.
            if (exchangePhotoFilePath != null && props.get("msExchHomeServerName") == null) {
                Hashtable hash = (Hashtable) props.get("exchangePhoto");
                String uniqueOperationId = (String) hash.get("UNIQUE_OPERATION_ID");
                // The file is found from the stored path, the thumbnailPhoto kind and the
                // operation id. No photo is written when no matching file exists.
                File photoFile = UserPhotoMgmtUtil.getMatchingFileForExecution(exchangePhotoFilePath, "thumbnailPhoto", uniqueOperationId);
                if (photoFile != null && photoFile.exists()) {
                    ArrayList<Hashtable> list = new ArrayList();
                    UserPhotoMgmtUtil.updateHashWithThumbnailPhotoAttribute(photoFile, hash);
                    list.add(hash);
                    NativeError thumbnailPhotoError = ADHandler.searchAndModifyUser(domainName, loginId, ouName, searchString, null, null, list, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), false);
                    if (thumbnailPhotoError.getErrorList(searchString).size() == 0) {
                        // photoFileError already holds the message that the Exchange photo cannot
                        // be set. The success text is appended to it, and the combined text is
                        // reported below only for a non-severe creation.
                        photoFileError = photoFileError + " " + rb.getString("admp.mgmt.user_mgmt.photo_mgmt.thumbnailphoto_attrib_updated_successfully");
                    }
                }
            }
            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                if (photoFileError.length() > 0) {
                    this.mgmtLog.log(Level.INFO, " photo_file_error ");
                    if (!isBulkMgmt) {
                        setSingleUserErrorMessage(photoFileError);
                    } else {
                        this.nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + photoFileError);
                    }
                }
            }
            // Unauthorized-field messages are added whatever the creation status, even when it is
            // SEVERE.
            if (!this.getUnAuthFieldsErrorMsg().equals("")) {
                if (!isBulkMgmt) {
                    setSingleUserErrorMessage(this.getUnAuthFieldsErrorMsg());
                } else {
                    this.nativeStatusProps.setProperty("CREATION_MESSAGE", nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + this.getUnAuthFieldsErrorMsg());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            String errorMsg;
            // Any exception ends as SEVERE. A message about unauthorized fields takes priority
            // over the generic internal error.
            this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
            this.nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            this.nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            // Bulk mode replaces CREATION_MESSAGE with the error string. Single mode appends to
            // the list through setSingleUserErrorMessage, after any entries collected before the
            // exception.
            if (isBulkMgmt) { // bulk user management
                errorMsg = rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.internal_error");
                if (!this.getUnAuthFieldsErrorMsg().equals("")) {
                    errorMsg = this.getUnAuthFieldsErrorMsg();
                }
                this.nativeStatusProps.setProperty("CREATION_MESSAGE", errorMsg);
            } else { // single user management
                errorMsg = rb.getString("admp.mgmt.user_mgmt.cre_single_user.internal_error");
                if (!this.getUnAuthFieldsErrorMsg().equals("")) {
                    errorMsg = this.getUnAuthFieldsErrorMsg();
                }
                setSingleUserErrorMessage(errorMsg);
            }

        }
    }

    /**
     * Escapes the filter-special characters backslash, asterisk, parentheses and NUL as
     * backslash-hex, following the LDAP string filter rules. For example "(x)" becomes "\28x\29".
     * Null stays null.
     */
    private static String escapeLdapFilterValue(String value) {
        if (value == null) {
            return null;
        }
        // The builder starts at the input length. Escapes only make the result longer, so it may
        // grow past that size.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // A backslash is escaped too, so input that already holds escapes is escaped again,
            // for example "a\2a" becomes "a\5c2a".
            switch (ch) {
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
                    sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Order matters. Attributes and values must be applied before getLdapVsValues reads them. The
     * custom fields are split into their own container after that, and resolved the same way.
     */
    private void initializeLdapVsValueProps() {
        FcUserCreationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
        FcUserCreationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
        // Only domainName is passed in the Properties given to getLdapVsValues.
        Properties prop = new Properties();
        prop.put("domainName", domainName);
        this.ldapVsValueProps = FcUserCreationMgmtHandler.getInstance().getLdapVsValues(fromClientData, prop);
        // A new custom container is made on each call, so custom fields from a previous user are
        // not carried into this one.
        this.customFieldsContainer = new FcFormDataContainer();
        this.customFieldsContainer.splitCustomFields(fromClientData);
        FcUserCreationMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
        FcUserCreationMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
    }

    /**
     * Passes false and the user-creation category to the base getProperties, which fills
     * fcNativeProperties from the given form data.
     */
    public void addAttributeToNativeProps(FcFormDataContainer fromClientData, FcNativeProperties fcNativeProperties, Properties ldapVsValueProps, String objectClass) throws Exception {
        getProperties(false, fromClientData, fcNativeProperties, ldapVsValueProps, objectClass, FcExecuteActionConstants.userCreationTemplateCategoryId);
    }

    /**
     * Prepares audit rows for a notify-enabled automation only. They are merged into
     * auditDataObject and not persisted here.
     */
    public void updateAuditEntriesForAutoNotification() {
        // Both ids stay 0 unless the workflow branch runs. Neither is returned; only
        // auditDataObject is changed.
        Long audit_id = 0L;
        Long object_id = 0L;
        try {
            if (this.isWorkflowExcution()) {
                // The notification macro is looked up by the workflow request id. Without a macro,
                // or when its automation does not notify, nothing is prepared.
                NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(wfRequestId);
                if (macro != null && AutomationUtil.isNotifyEnabledAutomation((Long) macro.getIds().get("automationId"))) {
                    DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
                    Integer reportId = ReportsUtil.SINGLE_USER_CREATION_REPORT_ID;
                    // The bulk report id is used for bulk runs outside single-user workflow mode
                    // and for workflow type 1. Every other run uses the single-user report id.
                    if ((isBulkMgmt && !isSUCWorkflowMode) || (workFlowType == 1)) {
                        reportId = ReportsUtil.BULK_USER_CREATION_REPORT_ID;
                    }
                    // moduleUsed is filled only when empty. Types 2, 3, 1 and 0 each take the
                    // label named by their bundle key, and any other type gets "".
                    if (this.moduleUsed == null || this.moduleUsed.isEmpty()) {
                        if (workFlowType == 2) {
                            this.moduleUsed = this.rb.getString("admp.workflow.listrequest.request_mode.ssp_api_request");
                        } else if (workFlowType == 3) {
                            this.moduleUsed = this.rb.getString("admp.workflow.listrequest.request_mode.rest_api_request");
                        } else if (workFlowType == 1) {
                            this.moduleUsed = this.rb.getString("admp.auto.automation.heading.automation");
                        } else if (workFlowType == 0) {
                            this.moduleUsed = this.rb.getString("admp.home.feature.heading.workflow");
                        } else {
                            this.moduleUsed = "";
                        }
                    }
                    audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, rb, this.moduleUsed, this.requestId);
                    // The display name is the audited object name here, whereas updateAuditEntries
                    // prefers samAccountName.
                    object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objectIndexId, FcExecuteActionConstants.userCreationTemplateCategoryId, displayName, domainName, auditDataObj);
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
    }

    /**
     * Chains to the full form with a null id list, null template properties and an empty custom
     * message.
     */
    public Long updateAuditEntries() {
        return updateAuditEntries(null);
    }

    public Long updateAuditEntries(ArrayList<Long> auditObjectIdList) {
        return updateAuditEntries(auditObjectIdList, null);
    }

    public Long updateAuditEntries(ArrayList<Long> auditObjectIdList, Properties toAudit) {
        return updateAuditEntries(auditObjectIdList, toAudit, "");
    }

    /**
     * Persists the result data and the audit rows, then sends the tech audit and syslog. For
     * non-severe single runs it starts notification, and it decides whether the password is
     * stored. Exceptions are printed, and the audit id reached so far is returned.
     */
    public Long updateAuditEntries(ArrayList<Long> auditObjectIdList, Properties toAudit, String customErrorMsg) {

        Long audit_id = 0L;
        Long object_id = 0L;
        try {
            ArrayList<Long> excludedComponentsList = new ArrayList();
            // Component id 42 is left out of the stored result data for this form.
            excludedComponentsList.add(Long.valueOf(42L));
            // When this flag is true, the Domain Users group is added to the memberOf rows stored
            // below.
            Boolean isDomainUsersGroupAvailable = false;
            Properties props = fcNativeProperties.getProps();
            if (props.get("domainUsersGroupAvailable") != null) {
                isDomainUsersGroupAvailable = (Boolean) props.get("domainUsersGroupAvailable");
            }
            if (!isBulkMgmt) {
                // Single runs get fresh creation and index ids here, so each audit entry points to
                // its own stored copy of the form.
                Long objectCreationId = FcExecuteFormFlow.getNewObjectCreationId();
                this.creationId = objectCreationId;
                // executeLayout must be non-null here. Otherwise the call throws, the catch block
                // prints it, and the method returns 0 without auditing.
                this.objectIndexId = FcExecuteFormFlow.getNewObjectIndexId(objectCreationId, this.executeLayout.getLayoutId());
                DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                JSONArray selectedIamAppsJsonArray = executeLayout.getSelectedIamAppsJsonArray();
                FcLayoutBulkViewHandler.addSelectedIamAppsRow(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, selectedIamAppsJsonArray, FcExecuteActionConstants.userCreationTemplateCategoryId);
                // Form rows pass the component exclusion list; the custom field rows stored next
                // do not.
                FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, fromClientData, FcExecuteActionConstants.userCreationTemplateCategoryId, null, null, excludedComponentsList);
                FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, this.customFieldsContainer, FcExecuteActionConstants.userCreationTemplateCategoryId);
                if (isDomainUsersGroupAvailable) {
                    updateDomainUsersGroupInMemberOf(dataObj);
                }
                // Membership rows are written when either group list has entries. The primary
                // group row is written in every case.
                if ((groupList != null && !groupList.isEmpty()) || (otherDomainGroupList != null && !otherDomainGroupList.isEmpty())) {
                    updateMemberOfEntries(dataObj, groupList, otherDomainGroupList);
                }
                updatePrimaryGroupEntry(dataObj);
                CommonUtil.getPersistence().add(dataObj);
                String status = this.nativeStatusProps.getProperty("CREATION_STATUS");
            } else if (isWorkflowExcution) {
            	// The app selection is read before the old result rows are deleted, because the
            	// delete would remove it.
            	ArrayList<Integer> selectedIamAppsList = FcLayoutBulkViewHandler.getSelectedIamAppIdForObjectIndexId(objectIndexId);
                JSONArray selectedIamAppsJsonArray = new JSONArray();
	            for (Integer iamAppId : selectedIamAppsList) {
	            	selectedIamAppsJsonArray.put(iamAppId);
				}
	            // The old result rows for this index are deleted before the new ones are stored,
	            // so the stored copy matches the executed form.
	            FcBulkExecuteFormFlow.deleteObjectIndexDetails(new Long[]{this.objectIndexId}, new Integer[]{FcExecuteActionConstants.resultDataId}, FcExecuteActionConstants.userCreationTemplateCategoryId);
                DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                FcLayoutBulkViewHandler.addSelectedIamAppsRow(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, selectedIamAppsJsonArray, FcExecuteActionConstants.userCreationTemplateCategoryId);
                FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, fromClientData, FcExecuteActionConstants.userCreationTemplateCategoryId, null, null, excludedComponentsList);
                FcBulkExecuteFormFlow.fillDataObject(dataObj, objectIndexId, FcExecuteActionConstants.resultDataId, this.customFieldsContainer, FcExecuteActionConstants.userCreationTemplateCategoryId);
                if (isDomainUsersGroupAvailable) {
                    updateDomainUsersGroupInMemberOf(dataObj);
                }
                if ((groupList != null && !groupList.isEmpty()) || (otherDomainGroupList != null && !otherDomainGroupList.isEmpty())) {
                    updateMemberOfEntries(dataObj, groupList, otherDomainGroupList);
                }
                updatePrimaryGroupEntry(dataObj);
                CommonUtil.getPersistence().add(dataObj);
            } else if (this.isBulkMgmt && delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
                // In bulk mode only the membership rows are updated, and only when delayed tasks
                // exist.
                updateBulkMemberOfEntries(groupList, otherDomainGroupList);
            }
            // Modified field values are written in every mode, after the mode-specific rows.
            updateModifiedFieldValuesinDB(FcExecuteActionConstants.userCreationTemplateCategoryId);

            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            // reportId is kept in a field because addDelayedTask and the notification thread read
            // it later.
            this.reportId = ReportsUtil.SINGLE_USER_CREATION_REPORT_ID;
            if ((isBulkMgmt && !isSUCWorkflowMode) || (workFlowType == 1)) {
                this.reportId = ReportsUtil.BULK_USER_CREATION_REPORT_ID;
            }
            if (this.moduleUsed == null || this.moduleUsed.isEmpty()) {
                if (workFlowType == 2) {
                    this.moduleUsed = this.rb.getString("admp.workflow.listrequest.request_mode.ssp_api_request");
                } else if (workFlowType == 3) {
                    this.moduleUsed = this.rb.getString("admp.workflow.listrequest.request_mode.rest_api_request");
                } else if (workFlowType == 1) {
                    this.moduleUsed = this.rb.getString("admp.auto.automation.heading.automation");
                } else if (workFlowType == 0) {
                    this.moduleUsed = this.rb.getString("admp.home.feature.heading.workflow");
                } else {
                    this.moduleUsed = "";
                }
            }

            // A run with an auth token passes it into the audit header. The token also gets its
            // own audit record further down.
            if (authToken != null && !authToken.isEmpty()) {
                audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, authToken, reportId, auditDataObj, rb, this.moduleUsed, this.requestId);
            } else {
                audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, rb, this.moduleUsed, this.requestId);
            }


            Properties userProps = new Properties();
            userProps.put("samAccountName", samAccountName);
            String objectGuid = "-";
            // The GUID is looked up only for a user that was created. Otherwise "-" is recorded.
            if (nativeStatusProps.getProperty("CREATION_STATUS") != null && !nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("SEVERE")) {
                objectGuid = UserHandler.getUserGUID(userProps, domainName, true);
            }
            // The object is audited under samAccountName when there is one, and under the display
            // name otherwise.
            if (samAccountName != null && samAccountName.length() > 0) {
                object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objectIndexId, FcExecuteActionConstants.userCreationTemplateCategoryId, samAccountName, objectGuid, domainName, auditDataObj, objectType);
            } else {
                object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objectIndexId, FcExecuteActionConstants.userCreationTemplateCategoryId, displayName, objectGuid, domainName, auditDataObj, objectType);
            }

            Hashtable audit_info = new Hashtable();
            audit_info.put("object_id", object_id);

            ArrayList<String> objectOUList = new ArrayList<>();

            // The OU list holds only this user's container and is passed to the notification and
            // custom action steps.
            objectOUList.add(ouName);

            // Only created users are added to the caller's list of audit object ids.
            if (auditObjectIdList != null && this.nativeStatusProps.getProperty("CREATION_STATUS") != null && !this.nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("SEVERE")) {
                auditObjectIdList.add(object_id);
            }

            String status = "";
            // Single mode builds the text from STATUS_MESSAGE, then the "but the following errors
            // occurred" text when text already precedes the messages, then each message, then
            // rusMessage. For example "User created" with one message coded "5" gives the success
            // text, the error-code label, " - 5 : ", the message and its native text.
            if (!isBulkMgmt) {
                String statusMsg = this.nativeStatusProps.getProperty("STATUS_MESSAGE");
                if (statusMsg != null) {
                    status += statusMsg;
                }
                ArrayList creationMsg = (ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE");
                if (creationMsg != null && !creationMsg.isEmpty()) {
                    if (status != null && status.trim().length() > 0) {
                        status = status + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_but_follng_error_occured");
                    }

                    for (int i = 0; i < creationMsg.size(); i++) {
                        Hashtable creationMessage = (Hashtable) creationMsg.get(i);
                        String errorCode = (String) creationMessage.get("ERROR_CODE");
                        // An error code of "0" marks a message without a native code and is not
                        // printed.
                        if (errorCode != null && !errorCode.equalsIgnoreCase("0")) {
                            status += rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code") + " - " + errorCode + " : ";
                        }
                        // ERROR_MESSAGE is passed through rb.getString before it is appended, so
                        // each entry must hold a value the bundle accepts.
                        status += rb.getString((String) creationMessage.get("ERROR_MESSAGE"));
                        if (creationMessage.get("NATIVE_ERROR_MESSAGE") != null) {
                            status = status + " " + creationMessage.get("NATIVE_ERROR_MESSAGE");
                        }
                    }
                }
                if (!this.rusMessage.equals("")) {
                    status = status + " " + this.rusMessage;
                }
            } else {
                // The bulk status is the CREATION_MESSAGE string. rusMessage is appended to it and
                // written back, so the stored status shows it too.
                status = (String) this.nativeStatusProps.get("CREATION_MESSAGE");
                if (rusMessage.trim().length() > 0) {
                    status += " " + this.rusMessage;
                    this.nativeStatusProps.setProperty("CREATION_MESSAGE", status);
                }
                // The custom error is appended only when the status contains the bulk success
                // text.
                if (customErrorMsg != null && customErrorMsg != "" && status.contains(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_sucessfully_created_user"))) {
                    status += " " + customErrorMsg;
                }
            }

            // The link text meant for the UI is removed before the status is stored in the audit.
            if (status.contains(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"))) {
                status = status.replace(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"), "");
            }
            // The delayed-task note is added only for single runs without errors.
            if (delayedTaskDO != null && !delayedTaskDO.isEmpty() && !this.isBulkMgmt && !hasError) {
                status += rb.getString("admp.mgmt.delayed_task.audit_msg");
            }

            audit_info.put("error_msg", status);
            HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
            ArrayList propsList = new ArrayList();

            // The template name is audited only when the caller passes toAudit, as
            // setStatusMsgForResponse does.
            if (toAudit != null) {
                Properties propToAud = new Properties();
                propToAud.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
                propToAud.put("ATTRIB_VALUE", toAudit.getProperty("TEMPLATE_NAME"));
                propsList.add(propToAud);
            }

            HDTAuditUtil.fillAuditObjectProperties(object_id, propsList, auditDataObj);
            Properties nativestatus = this.nativeStatusProps;
            if (authToken != null && !authToken.isEmpty()) {
                AuthTokenUtil.fillAuthtokenAuditDetails(this.shownAuthToken, rb.getString("admp.auth_token.text.scope_create_user"), this.moduleUsed, this.nativeStatusProps.getProperty("CREATION_STATUS"), this.hostId, this.domainName);
            }

            // The technician audit receives auditLogProps before technicianName is put into it
            // below, while sendSysLogs runs after that put.
            TechAuditAPI.getInstance().auditLogs(loginId, auditLogProps, status, rb.getString("admp.workflow.requesters.modify_requester.user_creation"), rb);

            CommonUtil.getPersistence().update(auditDataObj);

            // The delayed task is tied to the audited object id and the report id chosen above.
            addDelayedTask(object_id, reportId);
            Properties hdtProp = HelpdeskUtil.getHDTProp(loginId, this.rb);
            String hdtName = hdtProp.getProperty("FULL_NAME");
            // Must be set before sendSysLogs, which reads it from the same table.
            auditLogProps.put("technicianName", hdtName);
            if (isBulkMgmt && !isSUCWorkflowMode) {
                sendSysLogs(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_user"), status, auditLogProps);
            } else {
                sendSysLogs(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.cre_single_user"), status, auditLogProps);
            }

            /**
             * ***************** Mail Notification Start ********************
             */
            if (workFlowType != 0
                    && !isBulkMgmt
                    && (this.nativeStatusProps.getProperty("CREATION_STATUS") != null)
                    && !this.nativeStatusProps.getProperty("CREATION_STATUS").equals("SEVERE")) {
                // Notifications start only for single, non-severe runs whose workflow type is not
                // 0. The thread is started after the audit rows are stored.
                Integer userObjectId = 1;
                FcLayoutField field;
                String manager = "";
                // The manager field is taken from userData first, and from the form data when
                // userData lacks it.
                if (this.userData.get(FcExecuteActionConstants.USER_CREATION_MANAGER_FIELD_ID) != null) {
                    field = this.userData.get(FcExecuteActionConstants.USER_CREATION_MANAGER_FIELD_ID);
                } else {
                    field = this.fromClientData.get(FcExecuteActionConstants.USER_CREATION_MANAGER_FIELD_ID);
                }
                if (field != null) {
                    FcManager fcManager = (FcManager) field.getIComponent();
                    manager = fcManager.getDn() != null ? fcManager.getDn() : "";
                }
                // viewId is set before the thread starts, so the notification steps see the bulk
                // user-creation view id.
                this.viewId = FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID;
                // The thread receives this listener, and reads most of the listener's fields only
                // when it runs.
                TriggerPostOrchestration triggerPostOrchestration = new TriggerPostOrchestration(audit_id, object_id, objectOUList, manager, userObjectId, this, ouName);
                triggerPostOrchestration.start();
            }
            /**
             * ***************** Mail Notification End ********************
             */
            if (isWorkflowExcution()) {
                // The same notify-enabled check as in updateAuditEntriesForAutoNotification
                // decides whether this audit object is merged.
                NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(wfRequestId);
                if (macro != null && AutomationUtil.isNotifyEnabledAutomation((Long) macro.getIds().get("automationId"))) {
                    if (auditDataObject != null) {
                        auditDataObject.merge(auditDataObj);
                    } else {
                        auditDataObject = auditDataObj;
                    }
                }
            }

            // When saving is off globally, the password is still kept for bulk layouts and
            // workflow types 0 and 1. For every other run it is cleared.
            boolean savePassword = PasswordUtil.getSavePasswordValue();
            if (savePassword) {
                // The password is stored with the object index so the stored action keeps it,
                // following the global save setting.
                FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexId, this.password);
            } else {
                if (isBulkLayoutMgmt || (this.workFlowType == 0) || (this.workFlowType == 1)) {
                    FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexId, this.password);
                } else {
                    FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexId, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return audit_id;
    }

    /**
     * Maps form values to report columns, keyed by column index. A later field matching the same
     * index replaces the earlier entry. Null values show as "-". Without AD only the display name
     * (key 0) and password (key 1) are mapped.
     */
    public HashMap ldapToDisplayMapping() {
        HashMap mapList = new HashMap();
        if (isADSelected) {
            try {
                // The column list for the bulk user-creation view is fetched with the fixed
                // argument 2.
                ArrayList columnList = ColumnConfiguration.getColumnList(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID, 2);
                Enumeration<FcLayoutField> e = fromClientData.elements();         //retreiving ldap name from fromclientdata 
                while (e.hasMoreElements()) {
                    FcLayoutField fcLayoutField = e.nextElement();
                    ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
                    for (FcAttributes fcAttribute : fcAttributeList) {
                        Object attributeValue = fcAttribute.getAttribValue();
                        String columnName = fcAttribute.getAttribColumnName();
                        Properties prop = new Properties();
                        for (int k = 0; k < columnList.size(); k++) {
                            HashMap map = (HashMap) columnList.get(k);                          //retreiving column name
                            // A column matches when any value in its map equals the attribute's
                            // column name, not only one specific key.
                            if (map.containsValue(columnName)) {
                                if (attributeValue == null) {
                                    // attributeValue becomes "-" at the first match and keeps that
                                    // value for any later matching column.
                                    attributeValue = "-";
                                }
                                // One Properties is shared by every column this attribute matches,
                                // so the same object may be stored under several indexes and
                                // gather several column names.
                                prop.put(map.get("COLUMN_NAME"), attributeValue);            //mapping ldap name to column name
                                mapList.put(k, prop);
                            }
                        }
                    }
                }
                // The check is on the custom container, but the values come from customList as
                // createUser left it, after any Exchange custom attributes were moved out.
                if (customFieldsContainer != null) {                                                 //if custom attributes present
                    Properties propLdap = new Properties();
                    propLdap.put("domainName", domainName);
                    // The return value is not used. Only the call itself is made.
                    FcUserCreationMgmtHandler.getInstance().getLdapVsValues(fromClientData, propLdap);
                    Iterator it = customList.iterator();
                    while (it.hasNext()) {
                        Hashtable customHash = (Hashtable) it.next();
                        Object attributeValue = customHash.get("ATTRIB_VALUE");
                        Object attribLdapName = customHash.get("ATTRIB_LDAP_NAME");
                        Properties prop = new Properties();
                        for (int k = 0; k < columnList.size(); k++) {
                            HashMap map = (HashMap) columnList.get(k);
                            if (map.containsValue(attribLdapName)) {
                                if (attributeValue == null) {
                                    attributeValue = "-";
                                }
                                prop.put(map.get("COLUMN_NAME"), attributeValue);            // mapping column name to ldap name
                                mapList.put(k, prop);
                            }
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Enumeration<FcLayoutField> e = fromClientData.elements();
                while (e.hasMoreElements()) {
                    FcLayoutField fcLayoutField = e.nextElement();
                    ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
                    for (FcAttributes fcAttribute : fcAttributeList) {
                        Object attributeValue = fcAttribute.getAttribValue();
                        String columnName = fcAttribute.getAttribColumnName();
                        Properties prop = new Properties();
                        if (attributeValue == null) {
                            attributeValue = "-";

                        }
                        // Only PASSWORD and DISPLAY_NAME columns are kept, under indexes 1 and 0.
                        // Their keys are bundle keys, not translated text.
                        if (columnName.equalsIgnoreCase("PASSWORD")) {
                            prop.put("admp.common.attrib_disp_name.password", attributeValue);
                            mapList.put(1, prop);
                        } else if (columnName.equalsIgnoreCase("DISPLAY_NAME")) {
                            prop.put("admp.mgmt.fc_layout.field_name_display_name", attributeValue);
                            mapList.put(0, prop);
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mapList;
    }

    @Override
    public void setStatusMsgForResponse(HttpServletRequest request) {
        // The status, password type, script result and follow-up messages are placed on the
        // request for the result page before the audit runs.
        HashMap list = ldapToDisplayMapping();

        request.setAttribute("list", list);
        request.setAttribute("statusProps", this.nativeStatusProps);
        request.setAttribute("passwordType", passwordType);
        request.setAttribute("customScriptResult", customScriptResult);
        request.setAttribute("rusMessage", rusMessage);
        // The request must carry a numeric templateId, or the Long constructor throws
        // NumberFormatException.
        Long tid = new Long(request.getParameter("templateId"));
        Properties toAudit = new Properties();
        // The layout name for the template id is what updateAuditEntries records as the template
        // name.
        toAudit.setProperty("TEMPLATE_NAME", FcLayoutViewHandler.getLayoutName(tid, rb));
        boolean isRestAPI = (request.getAttribute("isRestAPI") != null) && request.getAttribute("isRestAPI").equals("true") ? true : false;
        // For REST calls the module name is set before auditing, so updateAuditEntries keeps it
        // instead of deriving one from the workflow type.
        if (isRestAPI) {
            this.setModuleUsed("CalvoDex ServiceDesk Plus");
            AddOnIntegration.getInstance().addSDPNotes(this.domainName, request, rb);
        }
        // A new list is passed and not kept, so the object ids collected into it are not used
        // here.
        updateAuditEntries(new ArrayList<Long>(), toAudit);
    }

    /**
     * Interprets the id from createRequest: -2 for the OU not allowed, -3 for a description too
     * long, -1 for failure, anything else for success. A single run without a Workflow license
     * outside the trial gets the license message.
     */
    @Override
    public void setStatusMsgForWorkFlowResponse(HttpServletRequest request, Long requestId) {
        HashMap list = ldapToDisplayMapping();
        request.setAttribute("list", list);
        request.setAttribute("passwordType", passwordType);
        // Under a license, bulk runs leave the status untouched; only single runs are mapped
        // below.
        Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("Workflow");
        if (LicenseMgr.getInstance().isTrailEdition() || errorId) {
            if (!this.isBulkMgmt) {
                // compareTo compares the boxed Long by value.
                if (requestId.compareTo(-2L) == 0) {
                    ArrayList<Hashtable> messageList = new ArrayList();
                    Hashtable errorHash = new Hashtable();
                    errorHash.put("NATIVE_ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"), requestId.toString()));
                    errorHash.put("ERROR_CODE", "0");
                    messageList.add(errorHash);
                    this.nativeStatusProps.put("CREATION_MESSAGE", messageList);
                    this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                } else if (requestId.compareTo(-3L) == 0) {
                    ArrayList<Hashtable> messageList = new ArrayList();
                    messageList = (ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE");
                    if (messageList == null) {
                        messageList = new ArrayList();
                    }
                    Hashtable errorHash = new Hashtable();
                    errorHash.put("ERROR_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.alert_desc_should_not_exceed_1024_characters"), requestId.toString()));
                    messageList.add(errorHash);
                    this.nativeStatusProps.put("CREATION_MESSAGE", messageList);
                    this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                } else if (requestId.compareTo(-1L) != 0) {
                    // The success message includes the new request id.
                    this.nativeStatusProps.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_success"), requestId.toString()));
                    this.nativeStatusProps.setProperty("CREATION_STATUS", "SUCCESS");

                } else {
                    this.nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_failure"));
                    this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");

                }
            }
        } else {
            this.nativeStatusProps.setProperty("STATUS_MESSAGE", LicenseMgr.getInstance().getlicenseMessage("Workflow", rb));
            this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");

        }
        request.setAttribute("statusProps", this.nativeStatusProps);
    }

    /**
     * A SEVERE status leaves the success flag unchanged instead of setting it false.
     */
    @Override
    public void setIsCreationSuccess() {
        if (this.nativeStatusProps != null) {
            String creationStatus = this.nativeStatusProps.getProperty("CREATION_STATUS");
            if (!creationStatus.equalsIgnoreCase("SEVERE")) {
                this.setIsCreationSuccess(true);
            }
        } else {
            this.setIsCreationSuccess(false);
        }
    }

    /**
     * Appends one message to the single-mode list. Only runs without AD are forced to SEVERE here;
     * otherwise the status is left alone.
     */
    @Override
    public void setSingleUserErrorMessage(String errorMessage) {
        ArrayList<Hashtable> messageList = new ArrayList();
        // The existing list is reused and written back, so messages collect in call order.
        messageList = (ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE");
        if (messageList == null) {
            messageList = new ArrayList();
        }
        Hashtable errorHash = new Hashtable();
        errorHash.put("ERROR_MESSAGE", errorMessage);
        messageList.add(errorHash);
        if (!this.isADSelected) {
            this.nativeStatusProps.put("CREATION_STATUS", "SEVERE");
        }
        this.nativeStatusProps.put("CREATION_MESSAGE", messageList);
        // The alert icon is set on every call, replacing an error icon set earlier by the status
        // builder.
        this.nativeStatusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
    }

    /**
     * Builds the single-mode status. Errors keyed by domain, then by OU, then by user name each
     * end it at once. Errors on group memberships only downgrade a created user to WARNING.
     */
    public Properties getSingleUserErrorMessage(NativeError statusObject) {
        // statusMessage is the success text used for every non-severe outcome, including outcomes
        // that also carry errors.
        String statusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.success_created_user");
        Properties statusProps = new Properties();
        ArrayList<Hashtable> messageList = new ArrayList(), errorList = new ArrayList();
        String errorSeverity = null;
        // The OU is escaped before it is used as a lookup key, so it must match the form under
        // which the error object recorded OU errors.
        String ouName = CommonUtil.escapeDN(this.ouName);

        // check for domain failure errors
        if (statusObject.getErrorMessage(domainName, rb) != null) {
            // Domain errors come first. A non-severe one still reports the success text alongside
            // the errors.
            errorList = statusObject.getErrorList(domainName);
            errorSeverity = statusObject.getSeverityLevel(domainName);
            if (errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE", errorList);
            if (errorSeverity != null && !errorSeverity.equalsIgnoreCase("SEVERE")) {
                statusProps.setProperty("STATUS_MESSAGE", statusMessage);
            } else {
                statusProps.setProperty("STATUS_MESSAGE", "");
            }
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            return statusProps;
        }

        // check for OU failure errors
        if (statusObject.getErrorMessage(ouName, rb) != null) {
            errorList = statusObject.getErrorList(ouName);
            errorSeverity = statusObject.getSeverityLevel(ouName);
            if (errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE", errorList);
            if (errorSeverity != null && !errorSeverity.equalsIgnoreCase("SEVERE")) {
                statusProps.setProperty("STATUS_MESSAGE", statusMessage);
            } else {
                statusProps.setProperty("STATUS_MESSAGE", "");
            }
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            return statusProps;
        }

        // check for userName failure errors        
        if (statusObject.getErrorMessage(userName, rb) != null) {
            errorList = statusObject.getErrorList(userName);
            // chkDuplicatesError rewrites the native message of each duplicate-code entry in place
            // before the list is stored.
            chkDuplicatesError(errorList);
            errorSeverity = statusObject.getSeverityLevel(userName);
            // errors are displayed, as its severity is not "SEVERE"
            // user is created, but after setting secondary attributes got errors
            if (errorSeverity != null && !errorSeverity.equalsIgnoreCase("SEVERE")) {
                statusProps.setProperty("STATUS_MESSAGE", statusMessage);
            } else {
                statusProps.setProperty("STATUS_MESSAGE", "");
            }
            if (errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE", errorList);
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            return statusProps;
        }

        // adding primary properties error to message list
        if (!errorList.isEmpty()) {
            for (Hashtable hashtable : errorList) {
                messageList.add(hashtable);
            }
        }

        // adding group membership errors to message list
        for (Object object : groupList) {
            // Each group DN is used as its own error key in the status object.
            if (statusObject.getErrorMessage(object, rb) != null) {
                errorList = statusObject.getErrorList(object);
                if (!errorList.isEmpty()) {
                    for (Hashtable hashtable : errorList) {
                        if (hashtable.get("NATIVE_ERROR_MESSAGE") != null) {
                            String nativeError = (String) hashtable.get("NATIVE_ERROR_MESSAGE");
                            String groupDisplayName = StrUtil.getNameFromDN(object.toString());
                            // The group's name is appended to its native error, HTML-escaped, so
                            // the message shows which membership failed.
                            nativeError = nativeError + " [" + EscapeUtil.escSplCharsAsHTML(groupDisplayName) + "]";
                            hashtable.put("NATIVE_ERROR_MESSAGE", nativeError);
                        }
                        messageList.add(hashtable);
                    }
                }
            }
        }
        // The delayed-task text is stored as BG_TASK_MSG for WARNING and SUCCESS results. The
        // error returns above never set it.
        String delayedTaskMsg = getSuccessMsgString();
        statusProps.setProperty("BG_TASK_MSG", delayedTaskMsg);
        // Any group error makes the result WARNING while keeping the success text, because the
        // user itself was created.
        if (messageList.size() > 0) {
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

    /**
     * Builds the bulk-mode status as a single string. It follows the same domain, OU and user
     * order, with SEVERE returning early. A non-severe user or sAMAccountName error, or any group
     * error, gives WARNING.
     */
    public Properties getBulkUserErrorMessage(NativeError statusObject) {
        Properties statusProps = new Properties();
        StringBuilder messageBuilder = new StringBuilder();
        StringBuilder errCodeBuilder = new StringBuilder();
        String message = null;
        String errorSeverity = null;
        String ouName = CommonUtil.escapeDN(this.ouName);

        // check for domain failure errors
        if (statusObject.getErrorMessage(domainName, rb) != null) {
            message = statusObject.getErrorMessage(domainName, rb);
            errorSeverity = statusObject.getSeverityLevel(domainName);
            // Codes are appended so that ERROR_CODE in the result lists the domain's codes.
            errCodeBuilder.append(getErrorCodes(domainName, statusObject));
            if (errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.put("CREATION_MESSAGE", message);
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
            return statusProps;
        }

        // check for OU failure errors
        if (statusObject.getErrorMessage(ouName, rb) != null) {
            message = statusObject.getErrorMessage(ouName, rb);
            errorSeverity = statusObject.getSeverityLevel(ouName);
            errCodeBuilder.append(getErrorCodes(ouName, statusObject));
            if (errorSeverity != null) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
            }
            statusProps.setProperty("CREATION_MESSAGE", message);
            statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
            return statusProps;
        }

        // check for userName failure errors        
        if (statusObject.getErrorMessage(userName, rb) != null) {
            // Error code 80071392 is reported through the duplicate-name message instead of the
            // raw one.
            if (getErrorCodes(userName, statusObject).contains("80071392")) {
                message = getDuplicateErrorMessage(statusObject, userName);
            } else {
                message = statusObject.getErrorMessage(userName, rb);
            }
            errorSeverity = statusObject.getSeverityLevel(userName);
            errCodeBuilder.append(getErrorCodes(userName, statusObject));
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
        // check for samAccountName failure errors
        //  ( userName is different from samAccountName )
        if (!userName.equals(samAccountName) && statusObject.getErrorMessage(samAccountName, rb) != null) {
            // This branch runs only when the sAMAccountName differs from the name, for example
            // "Ann Lee" and "alee", so errors keyed by one shared string are not counted twice.
            message = statusObject.getErrorMessage(samAccountName, rb);
            errorSeverity = statusObject.getSeverityLevel(samAccountName);
            errCodeBuilder.append(getErrorCodes(samAccountName, statusObject));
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

        // adding group membership errors to message list
        for (Object object : groupList) {
            if (statusObject.getErrorMessage(object, rb) != null) {
                messageBuilder.append(statusObject.getErrorMessage(object, rb));
            }
            // Codes for every group are appended even when the group has no message, because
            // getErrorCodes returns "" for a key without codes.
            errCodeBuilder.append(getErrorCodes(object, statusObject));
        }

        if (messageBuilder.length() > 0) {
            statusProps.setProperty("CREATION_STATUS", "WARNING");
            statusProps.setProperty("CREATION_MESSAGE", MessageFormat.format(rb.getString("admp.ad_mgmt.create_user.successfully_created__user_but_following_errors_occured"), messageBuilder.toString()));
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
            statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
            return statusProps;
        }
        statusProps.setProperty("CREATION_STATUS", "SUCCESS");
        String statusMsg = rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.msg_sucessfully_created_user");
        // The delayed-task note is added only when delayed tasks exist and no error was recorded.
        if (delayedTaskDO != null && !delayedTaskDO.isEmpty() && !hasError) {
            statusMsg += rb.getString("admp.mgmt.delayed_task.audit_msg");
        }
        statusProps.setProperty("CREATION_MESSAGE", statusMsg);
        statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
        statusProps.setProperty("ERROR_CODE", errCodeBuilder.toString());
        return statusProps;
    }

    @Override
    public String getErrorCodes(Object key, NativeError errHdlr) {
        // Codes are joined with commas in list order, for example "5" and "8" give "5,8". Entries
        // without ERROR_CODE are skipped, and an empty or missing list gives "".
        StringBuilder errCodeBuilder = new StringBuilder();
        try {
            ArrayList<Hashtable> errorList = errHdlr.getErrorList(key);
            if (errorList != null && !errorList.isEmpty()) {
                String errorCode = null;
                for (Hashtable hashtable : errorList) {
                    errorCode = (String) hashtable.get("ERROR_CODE");
                    if (errorCode != null) {
                        errCodeBuilder.append(errCodeBuilder.length() > 0 ? "," + errorCode : errorCode);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errCodeBuilder.toString();
    }

    @Override
    public boolean getIsBulkMgmt() {
        // Always reports non-bulk, whatever isBulkMgmt holds.
        return false;
    }

    /**
     * The argument is ignored; field values are not taken through this method.
     */
    @Override
    public void setFieldValueList(Properties fieldValue) {
    }

    @Override
    public Properties getNativeStatusProps() {
        // Returns the listener's own status object, so changes a caller makes show in later reads.
        return this.nativeStatusProps;
    }

    /**
     * Each entry is resolved through the resource bundle and followed by a space. The separators
     * and the code are passed through the bundle as well.
     */
    public String getDuplicateErrorMessage(NativeError statusObject, Object key) {
        Hashtable errorDetails = statusObject.getErrorDetails(key);
        ArrayList errorMessages = new ArrayList();
        StringBuilder strBuilder = new StringBuilder();
        // For the duplicate code the parts are the message, the duplicate-name text, " - ", the
        // error-code label, " : ", the code and " ", each followed by a space.
        errorMessages.add(errorDetails.get("ERROR_MESSAGE"));
        String errorCode = (String) errorDetails.get("ERROR_CODE");
        if (errorCode != null && errorCode.equalsIgnoreCase("80071392")) {
            errorMessages.add("admp.mgmt.user_mgmt.user_creation.sam_upn_name_already_exists");
            errorMessages.add(" - ");
            errorMessages.add("admp.common.native.error_text.error_code");
            errorMessages.add(" : ");
            errorMessages.add(errorCode);
            errorMessages.add(" ");
        }
        for (Object errorMsg : errorMessages) {
            strBuilder.append(rb.getString(errorMsg.toString()) + " ");
        }
        return strBuilder.toString();
    }

    public void chkDuplicatesError(ArrayList<Hashtable> errorList) {
        for (Hashtable errorDetails : errorList) {
            // Every entry must carry ERROR_CODE, or the cast call throws. Only code 80071392 gets
            // the duplicate-name text.
            if (((String) errorDetails.get("ERROR_CODE")).equalsIgnoreCase("80071392")) {
                errorDetails.put("NATIVE_ERROR_MESSAGE", rb.getString("admp.mgmt.user_mgmt.user_creation.sam_upn_name_already_exists"));
            }
        }
    }

    /**
     * Runs the post-creation work off the request thread. It waits for an AD sync, then starts
     * orchestration and sends notifications and custom actions. Fields of the outer listener such
     * as samAccountName, password, domainName, loginId and reportId are read when run() executes,
     * not when the thread is built. Resetting or reusing the listener before the thread reads them
     * changes what it sends.
     */
    private class TriggerPostOrchestration extends Thread {

        private final Long audit_id;
        private final Long object_id;
        private final ArrayList<String> objectOUList;
        private final String manager;
        private final Integer userObjectId;
        /**
         * Refers to the same object as the outer instance, and is used here for the GApps and
         * Office 365 checks.
         */
        private final FcUserCreationListener fcUserCreationListener;
        private final String ouName;

        public TriggerPostOrchestration(Long audit_id, Long object_id, ArrayList<String> objectOUList, String manager, Integer userObjectId, FcUserCreationListener fcUserCreationListener, String ouName) {
            this.audit_id = audit_id;
            this.object_id = object_id;
            this.objectOUList = objectOUList;
            this.manager = manager;
            this.userObjectId = userObjectId;
            this.fcUserCreationListener = fcUserCreationListener;
            this.ouName = ouName;
        }

        @Override
        public void run() {
            // A non-empty manager DN selects the attribute set that includes the manager, so the
            // sync brings in the new manager link before orchestration reads it.
            if (manager != null && !manager.isEmpty()) {
                ADSyncUtil.runSyncAndWaitForCompletion(domainName, "USER_REPORTS", StrUtil.getList(ADSyncConstants.USER_SYNC_WITH_MANAGER_ATTR));
            } else {
                ADSyncUtil.runSyncAndWaitForCompletion(domainName, "USER_REPORTS", StrUtil.getList(ADSyncConstants.USER_SYNC_ATTR));
            }
            // Update Gapps Object Id
            if (fcUserCreationListener.getIsGApps()) {
                // GApps ids are updated for the listener's domain only after the sync has
                // finished.
                GAppsUtil.updateObjectId(fcUserCreationListener.getSAMAccVsGAppsId(null), fcUserCreationListener.domainName);
            }
            if (fcUserCreationListener.getIsO365()) {
                // Office 365 objects are updated with the outer listener's domain and login.
                O365CommandExecutor.updateO365Objects(domainName, loginId);
            }
            Properties userProps = new Properties();
            userProps.put("samAccountName", samAccountName);
            sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: " + reportId + " :: 1012");
            // The GUID is looked up only after the sync has finished, because the orchestration
            // map is keyed by it.
            String userGUID = UserHandler.getUserGUID(userProps, domainName, Boolean.valueOf(true));
            LinkedHashMap<String, String> guidOUNameMap = new LinkedHashMap<>();
            // The map holds a single entry, from this user's GUID to the container passed in at
            // construction.
            guidOUNameMap.put(userGUID, ouName);
            Hashtable nameVsDetails = new Hashtable();
            Hashtable<String, String> managerAndPwd = new Hashtable<>();
            if (manager != null && !manager.equals("")) {
                managerAndPwd.put("manager", manager);
            }
            // The password goes into the notification details only when one was captured. An empty
            // string is left out in the same way as null.
            if (password != null && !password.equals("")) {
                managerAndPwd.put("password", password);
            }
            // With an empty samAccountName the details map stays empty, so no manager or password
            // is passed on for this user.
            if (samAccountName != null && !samAccountName.equals("")) {
                nameVsDetails.put(samAccountName, managerAndPwd);
            }
            OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(audit_id, object_id, guidOUNameMap, 1, nameVsDetails, loginId, reportId, domainName, rb);
            orchestrationTrigger.start();
            // Notification uses the single-user report id rather than reportId. It receives
            // notifExchProps, which is null unless a mailbox was enabled for this user or an
            // earlier one on this listener.
            triggerNotifiation(audit_id, object_id, samAccountName, manager, password, userObjectId, ReportsUtil.SINGLE_USER_CREATION_REPORT_ID, domainName, rb, objectOUList, notifExchProps);
            // Custom actions get the same name, manager, password and OU list as the notification.
            triggerCustomAction(object_id, samAccountName, manager, password, userObjectId, ReportsUtil.SINGLE_USER_CREATION_REPORT_ID, domainName, rb, objectOUList);
        }
    }
}
