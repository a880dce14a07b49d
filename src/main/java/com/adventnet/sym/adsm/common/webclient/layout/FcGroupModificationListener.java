package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcGroupModificationMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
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
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listener that modifies one AD group from a modification layout: it reads the group's current
 * values for the form, writes the changed attributes and memberships, moves and renames the
 * group, and records the audit. FcBulkGroupModificationListener runs it once per bulk row.
 */
public class FcGroupModificationListener extends FcADMgmtListener {

    public static int NO_MAIL_GROUP = 0;
    public static int MAIL_ENABLED_GROUP = 1;

    /**
     * groupType bits that give the scope; the sign bit marks a security group.
     */
    protected static final int GROUP_SCOPE_MASK = 0x0000000E;

    protected String searchString = "";
    protected String samAccountName = "";
    protected String legacyExchangeDN = "";
    protected String mail = null;
    protected boolean isMailEnabledGroup = false;
    protected Long msExchVersion = 0L;
    protected String oldDistinguishedName = null;
    /**
     * The new name when the run renamed the group, else null; bulk rows show it instead of the
     * old name.
     */
    protected String modifiedFullName = null;
    protected String customScriptResult = "";
    protected ArrayList authorizedOUList = null;
    protected ArrayList groupList = new ArrayList();
    protected ArrayList<Hashtable> customList = new ArrayList<Hashtable>();
    protected Hashtable auditLogProps = new Hashtable();
    protected FcLayout executeFormLayout = null;

    String[] mandatoryFields = {"name", "distinguishedName", "sAMAccountName", "groupType", "managedBy", "legacyExchangeDN", "mail", "proxyAddresses", "msExchVersion"};

    /**
     * modifyGroup supplies msExchAdminGroup from legacyExchangeDN, not from the form.
     */
    String[] restrictedFields = {"msExchAdminGroup"};

    public FcGroupModificationListener() {
        this.objectType = "group";
    }

    @Override
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
        // Without a form layout, executeFormLayout is null for the run.
        doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId, null);
    }

    @Override
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm) {
        // All state is set before modifyGroup, because modifyGroup reads it from the fields and
        // not from parameters.
        this.creationId = creationId;
        this.executeLayout = executeLayout;
        this.fromClientData = fromClientData;
        this.userData = userData;
        this.adData = adData;
        this.fcIamApps = fcIamApps;
        this.loginId = loginId;
        this.executeFormLayout = executeLayoutForm;
        modifyGroup();
    }

    /**
     * Clears the per-group values as well as the shared ones, so the bulk listener can go on
     * with the next group.
     */
    @Override
    public void reInit() {
        // groupScope is reset too; otherwise a group without a readable groupType would take the
        // scope of the previous group. authorizedOUList and executeFormLayout are kept across
        // groups.
        super.reInit();
        searchString = "";
        samAccountName = "";
        legacyExchangeDN = "";
        mail = null;
        isMailEnabledGroup = false;
        msExchVersion = 0L;
        oldDistinguishedName = null;
        modifiedFullName = null;
        customScriptResult = "";
        groupList = new ArrayList();
        customList = new ArrayList<Hashtable>();
        auditLogProps = new Hashtable();
        groupScope = null;
    }

    @Override
    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public ArrayList getMandatoryFields() {
        // This is a new list on each call, so callers may change it without touching
        // mandatoryFields.
        ArrayList list = new ArrayList();
        Collections.addAll(list, mandatoryFields);
        return list;
    }

    @Override
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    @Override
    public void setLoginId(Long loginId) {
        this.loginId = loginId;
    }

    @Override
    public void setAuthorizedOUList(ArrayList authorizedOUList) {
        this.authorizedOUList = authorizedOUList;
    }

    @Override
    public void restrictFieldsFromEditing(FcFormDataContainer fcLayoutTabFields) {
        Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();
        while (e.hasMoreElements()) {
            FcLayoutField fcLayoutField = e.nextElement();
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            if (fcAttributesList == null || fcAttributesList.isEmpty()) {
                continue;
            }
            // Only the first attribute of a field is checked, and the name comparison ignores
            // case.
            String ldapName = fcAttributesList.get(0).getAttribLdapName();
            for (String restricted : restrictedFields) {
                if (restricted.equalsIgnoreCase(ldapName)) {
                    fcLayoutField.setIsRestricted(true);
                    fcLayoutField.setIsAuthorized(false);
                }
            }
        }
    }

    /**
     * Reads the group's current values for the fields of the form and hands them to the fields.
     */
    @Override
    public void getADValues(Long templateCategoryId, FcFormDataContainer fcLayoutTabFields, FcFormDataContainer adDataContainer, Long loginId) {
        try {
            ArrayList attribList = FcExecuteFormFlow.getLDAPNames(templateCategoryId, fcLayoutTabFields);
            // The mandatory attributes are read even when the form does not show them, because
            // fillMandatoryFields needs them for the DN, name, scope and mail state.
            for (String mandatory : mandatoryFields) {
                if (!attribList.contains(mandatory)) {
                    attribList.add(mandatory);
                }
            }
            Properties valuesList = FcExecuteFormFlow.getObjectProperties(guid, domainName, loginId, attribList, fcLayoutTabFields);
            fillMandatoryFields(valuesList);
            // preventDeletion is not read as an attribute but from the access entries on the
            // group's DN. That is why fillMandatoryFields has to run first, to set
            // distinguishedName. The value is stored as a one-element list of "true" or "false",
            // the same shape as the other values.
            if (attribList.contains("preventDeletion") && distinguishedName != null && !distinguishedName.isEmpty()) {
                boolean preventDeletion = ADHandler.getACEsFromDN(domainName, this.loginId, distinguishedName, "preventDeletion", "");
                ArrayList temp = new ArrayList();
                temp.add(String.valueOf(preventDeletion));
                valuesList.put("preventDeletion", temp);
            }
            fillADValues(fcLayoutTabFields, adDataContainer, valuesList, loginId, true);
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Could not read the values of group " + guid, e);
        }
    }

    @Override
    public void fillADValues(FcFormDataContainer fcFormDataContainer, FcFormDataContainer adDataContainer, Properties valuesList, Long loginId, boolean showADValue) {
        fillADValues(fcFormDataContainer, adDataContainer, valuesList, loginId, showADValue, null);
    }

    /**
     * Gives every field of the form its current directory value; the group's own memberships go
     * only to the member-of fields, taken from the authorized memberOf list.
     */
    public void fillADValues(FcFormDataContainer fcFormDataContainer, FcFormDataContainer adDataContainer, Properties valuesList, Long loginId, boolean showADValue, Properties configProps) {
        try {
            Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
            while (e.hasMoreElements()) {
                FcLayoutField fcLayoutField = e.nextElement();
                Properties prop = new Properties();
                prop.put("domainName", domainName);
                prop.put("loginId", loginId);
                if (authObject != null) {
                    prop.put("authObj", authObject);
                }
                prop.put("isWorkflowMode", isWorkFlowMode || isWorkflowExcution);
                prop.put("legacyExchangeDN", legacyExchangeDN);
                prop.put("samAccountName", samAccountName);
                prop.put("msExchVersion", msExchVersion);
                prop.put("groupDetailsTable", groupDetailsTable);
                prop.put("adSelectedSubTab", getSelectedSubTab());
                if (groupScope != null) {
                    prop.put("groupScope", groupScope);
                }
                // When memberOfList is null, because setMemberOfValues has not run, these fields
                // get the full directory values like every other field.
                if (memberOfList != null && (fcLayoutField.getComponentId() == 8 || fcLayoutField.getComponentId() == 20)) {
                    Properties tempProp = new Properties();
                    tempProp.put("memberOf", memberOfList);
                    fcLayoutField.getIComponent().setValuesFromAD(fcLayoutField, adDataContainer, tempProp, prop, showADValue, configProps);
                } else {
                    fcLayoutField.getIComponent().setValuesFromAD(fcLayoutField, adDataContainer, valuesList, prop, showADValue, configProps);
                }
            }
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Could not fill the values of group " + distinguishedName, e);
        }
    }

    /**
     * Keeps the values the run needs from what the directory returned: DN, name, account name,
     * scope, Exchange settings and the authorized memberships. Every value comes as a list.
     */
    @Override
    public void fillMandatoryFields(Properties valuesList) {
        String first;
        if ((first = firstValue(valuesList, "distinguishedName")) != null) {
            distinguishedName = first;
            fcNativeProperties.setDN(distinguishedName);
        }
        if ((first = firstValue(valuesList, "name")) != null) {
            fullName = first;
        }
        if ((first = firstValue(valuesList, "sAMAccountName")) != null) {
            samAccountName = first;
        }
        if ((first = firstValue(valuesList, "groupType")) != null) {
            try {
                // groupType comes as a signed 32-bit value, negative for security groups, so it is
                // parsed as a long and masked down to the scope bits. For example, "-2147483646" &
                // 0xE gives 2, and "-2147483640" & 0xE gives 8. When it is not a number,
                // groupScope keeps its value, which is null after reInit.
                groupScope = (int) (Long.parseLong(first.trim()) & GROUP_SCOPE_MASK);
            } catch (NumberFormatException e) {
                mgmtLog.log(Level.WARNING, "Group type is not a number: " + first);
            }
        }
        if ((first = firstValue(valuesList, "legacyExchangeDN")) != null) {
            // The index is found in a lowercased copy but the cut is made on the original, so the
            // prefix keeps its case. For example, "/o=Org/ou=Admin/cn=Recipients/cn=grp1" gives
            // "/o=Org/ou=Admin". Without the marker, legacyExchangeDN keeps its earlier value.
            int index = first.toLowerCase().lastIndexOf("/cn=recipients/cn=");
            if (index != -1) {
                legacyExchangeDN = first.substring(0, index);
            }
        }
        if ((first = firstValue(valuesList, "mail")) != null) {
            mail = first;
        }
        if ((first = firstValue(valuesList, "msExchVersion")) != null) {
            try {
                msExchVersion = Long.parseLong(first.trim());
            } catch (NumberFormatException e) {
                mgmtLog.log(Level.WARNING, "Exchange version is not a number: " + first);
            }
        }
        if (valuesList.get("proxyAddresses") instanceof ArrayList) {
            existingProxyAddresses = (ArrayList) valuesList.get("proxyAddresses");
        }
        // A group counts as mail-enabled only when it has both a mail value and at least one proxy
        // address. When proxyAddresses is not a list, the list kept from before is used.
        isMailEnabledGroup = mail != null && !mail.isEmpty() && !existingProxyAddresses.isEmpty();
        Object scope = valuesList.get("memberOfScope");
        // memberOf is filtered only when the caller also gave an Integer memberOfScope; otherwise
        // memberOfList is left as it was.
        if (valuesList.get("memberOf") instanceof ArrayList && scope instanceof Integer) {
            setMemberOfValues((ArrayList) valuesList.get("memberOf"), (Integer) scope);
        }
    }

    private static String firstValue(Properties valuesList, String ldapName) {
        Object value = valuesList.get(ldapName);
        if (value instanceof ArrayList) {
            ArrayList list = (ArrayList) value;
            // An empty list or a null first entry counts as no value, so the field keeps what it
            // had. Values that are neither a list nor a string are ignored in the same way.
            return list.isEmpty() || list.get(0) == null ? null : String.valueOf(list.get(0));
        }
        return value instanceof String ? (String) value : null;
    }

    /**
     * Keeps only the groups the technician may manage for this action in memberOfList; their
     * details go to groupDetailsTable for the member-of fields.
     */
    public void setMemberOfValues(ArrayList memberOfDNs, int dataLevel) {
        if (memberOfDNs == null) {
            return;
        }
        String scope = getScopeFromDataLevel(dataLevel);
        Hashtable authorizedGroupList;
        // Lists above MEMBER_OF_BATCH entries are loaded through loadMemberOfData; shorter ones
        // are loaded in one call.
        if (memberOfDNs.size() > MEMBER_OF_BATCH) {
            authorizedGroupList = loadMemberOfData(memberOfDNs, scope, FcExecuteActionConstants.groupModificationAddGrpActionId, authObject);
        } else {
            authorizedGroupList = GroupHandler.getGroupsPropFromDN(domainName, loginId, memberOfDNs, FcExecuteActionConstants.groupModificationAddGrpActionId, authObject, scope);
        }
        memberOfList = new ArrayList();
        // When no result comes back, no membership is shown, rather than the unfiltered list.
        if (authorizedGroupList == null) {
            authorizedGroupList = new Hashtable();
        }
        Iterator iter = authorizedGroupList.keySet().iterator();
        while (iter.hasNext()) {
            Properties properties = (Properties) authorizedGroupList.get(iter.next());
            // The order follows the Hashtable keys, not the order the directory returned.
            memberOfList.add(properties.get("DISTINGUISHED_NAME"));
        }
        groupDetailsTable = authorizedGroupList;
    }

    @Override
    public int getSelectedSubTab() {
        return isMailEnabledGroup ? MAIL_ENABLED_GROUP : NO_MAIL_GROUP;
    }

    // ---------------------------------------------------------------- modification

    /**
     * Works out what changed on the form and writes it to the group.
     */
    public void modifyGroup() {
        Properties delayTaskProps = new Properties();
        try {
            mgmtLog.log(Level.INFO, "Group modification started for " + guid);
            this.setSourceAction("admp.workflow.create_request.sub_category.group_modification");
            FcGroupModificationMgmtHandler handler = FcGroupModificationMgmtHandler.getInstance();
            FcFormDataContainer modifiedFieldsContainer = new FcFormDataContainer();
            FcExecuteFormFlow.fillModifiedFields(FcExecuteActionConstants.groupModificationTemplateCategoryId, modifiedFieldsContainer, fromClientData, adData, rb, null, loginId, guid, domainName, executeFormLayout, this);
            FcFormDataContainer customFields = new FcFormDataContainer();
            customFields.splitCustomFields(modifiedFieldsContainer);
            handler.updateFieldsAttributes(modifiedFieldsContainer);
            handler.updateFieldsAttributes(customFields);
            handler.updateFieldsAttributes(fromClientData);
            handler.updateFieldValuesToAttributes(modifiedFieldsContainer);
            handler.updateFieldValuesToAttributes(customFields);
            handler.updateFieldValuesToAttributes(fromClientData);

            Properties domainProp = new Properties();
            domainProp.put("domainName", domainName);
            Properties ldapVsValueProps = handler.getLdapVsValues(fromClientData, domainProp);
            ldapVsValueProps = handler.getLdapVsValuesFromAD(fieldValueList, ldapVsValueProps);
            // This is set only when a prefix was cut out of legacyExchangeDN.
            if (legacyExchangeDN != null && !legacyExchangeDN.isEmpty()) {
                ldapVsValueProps.setProperty("msExchAdminGroup", legacyExchangeDN);
            }
            customList = getCustomAttribsProperties(customFields, true, ldapVsValueProps, "group");
            getProperties(true, modifiedFieldsContainer, fcNativeProperties, ldapVsValueProps, "group", FcExecuteActionConstants.groupModificationTemplateCategoryId);
            Properties props = fcNativeProperties.getProps();
            groupList = fcNativeProperties.getGroupList();
            otherDomainGroupList = fcNativeProperties.getOtherDomainGroupList();

            // A move that is not allowed or that fails stops the run before any attribute is
            // written. A successful move has already changed distinguishedName when the steps
            // below run.
            if (props.get("OUName") != null && !moveGroup((String) props.get("OUName"))) {
                return;
            }
            // This is the DN after any move, so the authorized-container match below is made
            // against the new location.
            String searchDN = distinguishedName;
            // This filter is also the key under which the directory write reports the group's own
            // errors, so getGroupErrorMessage and the custom-attribute write must use this same
            // string. The DN is escaped so that characters such as parentheses in it cannot end
            // the filter early.
            searchString = "(&(objectClass=group)(objectCategory=group)(distinguishedName=" + CommonUtil.escapeSpecialCharacters(distinguishedName) + "))";

            auditLogProps.put("domainName", domainName);
            auditLogProps.put("userName", fullName);
            auditLogProps.put("propList", fcNativeProperties.getPropList());
            auditLogProps.put("groupList", groupList);
            auditLogProps.put("customList", customList);

            // With the license exceeded, the run ends with a warning before anything is written.
            // Any move above has already been done.
            if (CommonUtil.isLicenseExceeded("groupMgmt")) {
                addStatusMessage(rb.getString("client.contacts.CSVContactListener.could_not_update_more_than_100_objects_license_level_exceeded"), "WARNING", "/images/error_icon.gif", "blacktxt1");
                return;
            }

            // objDN must be set before the delayed tasks are processed.
            delayTaskProps.setProperty("objDN", distinguishedName);
            processDelayTasks(fcNativeProperties, delayTaskProps);
            String newName = props.getProperty("name");
            // The comparison is case-sensitive, so a change in case alone counts as a rename. A
            // null or empty name means no rename.
            boolean isRenamed = newName != null && !newName.isEmpty() && !newName.equals(fullName);
            // A non-null oldDistinguishedName means the move above took place. That alone is
            // enough for the group to count as changed.
            if (fcNativeProperties.getPropList().size() > 0 || groupList.size() > 0 || customList.size() > 0 || toBeRemovedGroupList.size() > 0
                    || isRenamed || oldDistinguishedName != null || (delayedTaskDO != null && !delayedTaskDO.isEmpty())) {
                isChangesFound = true;
                String containerDN = null;
                // With no authorized OU list, the search runs from the domain root. Otherwise it
                // runs from the first authorized OU that ends the group's DN, ignoring case. When
                // none matches, the run stops as not authorized.
                if (authorizedOUList == null || authorizedOUList.isEmpty()) {
                    containerDN = HDTDomainHandler.getConfiguredValues(domainName, loginId).getProperty("DEFAULT_NAMING_CONTEXT");
                } else {
                    for (Object ou : authorizedOUList) {
                        if (searchDN.toLowerCase().endsWith(((String) ou).toLowerCase())) {
                            containerDN = (String) ou;
                            break;
                        }
                    }
                }
                if (containerDN == null) {
                    addStatusMessage(rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_not_authorized"), "SEVERE", "/images/error_icon.gif", "redtxtbold");
                    return;
                }
                // The new name is passed only when the group is renamed; null means keep the name.
                modifyGroupAction(props, containerDN, isRenamed ? newName : null);
                nativeStatusProps.setProperty("BG_TASK_MSG", getSuccessMsgString());
            } else {
                nativeStatusProps.setProperty("CREATION_STATUS", "SUCCESS");
                nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found"));
                // Bulk rows get the resource key here, not the resolved text.
                if (isBulkMgmt) {
                    nativeStatusProps.setProperty("CREATION_MESSAGE", "admp.mgmt.fc_layout_title.text_no_changes_found");
                }
                nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
                isChangesFound = false;
            }
        } catch (Exception e) {
            mgmtLog.log(Level.SEVERE, "Group modification failed for " + distinguishedName, e);
            // Any failure ends as SEVERE, with the list of fields that could not be changed
            // appended.
            addStatusMessage(rb.getString("admp.mgmt.user_mgmt.cre_single_user.internal_error") + ". " + getUnAuthFieldsErrorMsg(), "SEVERE", "/images/error_icon.gif", "redtxtbold");
        }
    }

    /**
     * Moves the group to the chosen container; false when the move is not allowed or failed.
     */
    private boolean moveGroup(String ouName) {
        if (!HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName, FcExecuteActionConstants.groupModificationSelectContainerActionId, authObject)) {
            addStatusMessage(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_contact.message_OU_failure"), new Object[]{ouName}), "SEVERE", "/images/error_icon.gif", "redtxtbold");
            return false;
        }
        String newDN = "CN=" + CommonUtil.escapeString(fullName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS) + "," + ouName;
        // When the group is already in that container, the move is skipped and
        // oldDistinguishedName stays null, so no "container" audit entry is written. The
        // comparison ignores case.
        if (distinguishedName.equalsIgnoreCase(newDN)) {
            return true;
        }
        // Set before the move so the audit can show the old container. On failure it is reset to
        // null so that no move is audited and the change check does not count one.
        oldDistinguishedName = distinguishedName;
        try {
            ADHandlerForMgmt.moveObject(domainName, ADHandler.getDomainDetails(domainName, loginId, ouName), oldDistinguishedName, ouName);
            // The new DN is the one built above, not one read back from the directory. It has to
            // be set here, because the writes that follow address the group by this DN.
            distinguishedName = newDN;
            fcNativeProperties.setDN(distinguishedName);
            if (isWorkflowExcution()) {
                isOUModifiedfromWF = true;
            }
            return true;
        } catch (LocalizedException le) {
            mgmtLog.log(Level.WARNING, "Could not move group " + distinguishedName, le);
            oldDistinguishedName = null;
            addStatusMessage(MessageFormat.format(rb.getString("admp.mgmt.grp_mgmt.common.statmsg.error_moving_group"), new Object[]{le.getMessage(rb)}), "SEVERE", "/images/error_icon.gif", "redtxtbold");
            return false;
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Could not move group " + distinguishedName, e);
            oldDistinguishedName = null;
            addStatusMessage(MessageFormat.format(rb.getString("admp.mgmt.grp_mgmt.common.statmsg.error_moving_group"), new Object[]{String.valueOf(e.getMessage())}), "SEVERE", "/images/error_icon.gif", "redtxtbold");
            return false;
        }
    }

    /**
     * Writes attributes and added groups, then custom attributes, removed groups, groups of
     * other domains, members of other forests, prevent deletion, custom script and the new name.
     */
    protected void modifyGroupAction(Properties props, String containerDN, String newName) throws Exception {
        String containerOfGroup = StrUtil.getContainerDNFromDN(distinguishedName);
        statusObject = ADHandler.searchAndModifyGroup(domainName, loginId, containerDN, searchString, containerOfGroup, fcNativeProperties.getPropList(), groupList, false);
        // This replaces the whole status with the result of the write. Every later step adds to it
        // through addStatusMessage and can only make it worse.
        nativeStatusProps = getGroupErrorMessage(statusObject);
        String creationStatus = nativeStatusProps.getProperty("CREATION_STATUS");
        // Custom attributes are written in a second call, and only when the group write was not
        // SEVERE. An empty group list is passed so the memberships are not added twice.
        if (!"SEVERE".equalsIgnoreCase(creationStatus) && !customList.isEmpty()) {
            NativeError customError = ADHandler.searchAndModifyGroup(domainName, loginId, containerDN, searchString, containerOfGroup, customList, new ArrayList(), false);
            AddUserErrorHandler.setSingleUserCustomAttributesError(rb, nativeStatusProps, customError, searchString);
        }
        // Removals, other-domain groups and cross-forest members run whatever the status of the
        // first write is.
        if (!toBeRemovedGroupList.isEmpty()) {
            removeGroups();
        }
        if (!otherDomainGroupList.isEmpty()) {
            StringBuilder otherDomainGroupError = addToCrossDomainGroups(domainName, distinguishedName);
            if (otherDomainGroupError.length() > 0) {
                addStatusMessage(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.err_msg_other_domain_groups_str"), new Object[]{otherDomainGroupError.toString()}), "SEVERE", "/images/error_icon.gif", "redtxtbold");
            }
        }
        if (!crossForestMembersList.isEmpty()) {
            addCrossForestMembers(distinguishedName, nativeStatusProps, true);
        }
        if (props.get("preventDeletion") != null) {
            boolean protect = Boolean.parseBoolean(props.get("preventDeletion").toString());
            try {
                updatePreventDeletion(distinguishedName, protect ? "add" : "delete");
                String root = StrUtil.getContainerDNFromDN(distinguishedName);
                // Protecting the group also protects its parent container, except when that parent
                // is the domain root. Removing protection never touches the parent.
                if (protect && !root.equalsIgnoreCase(DomainUtil.getDefaultNamingContext(domainName))) {
                    updateParent(root);
                }
            } catch (Exception e) {
                String err = e instanceof LocalizedException ? ((LocalizedException) e).getMessage(rb) : String.valueOf(e.getMessage());
                addStatusMessage(MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_objects.statmsg.error_modifying_preventDeletion"), new Object[]{rb.getString("admp.mgmt.fc_layout_common.text_group"), err}), "SEVERE", "/images/error_icon.gif", "redtxtbold");
            }
        }
        Properties customScriptProps = (Properties) props.get("customScriptDetails");
        // The status is read again because the steps above may have lowered it. A missing status
        // counts as SUCCESS here.
        creationStatus = nativeStatusProps.getProperty("CREATION_STATUS", "SUCCESS");
        if (customScriptProps != null) {
            boolean ignoreWarning = Boolean.TRUE.equals(customScriptProps.get("IGNORE_WARNING"));
            // The script runs on SUCCESS, or on WARNING when IGNORE_WARNING is Boolean.TRUE. A
            // string "true" does not count.
            if (creationStatus.equalsIgnoreCase("SUCCESS") || (ignoreWarning && creationStatus.equalsIgnoreCase("WARNING"))) {
                customScriptProps.put("OBJECT_NAME", fullName);
                customScriptResult = customScriptExecution(customScriptProps);
            }
        }
        // The rename comes last, so every step above still uses the DN before the rename. It is
        // skipped when the status is SEVERE. Only a LocalizedException is caught here; any other
        // failure goes up to modifyGroup and is reported as an internal error.
        if (newName != null && !creationStatus.equalsIgnoreCase("SEVERE")) {
            try {
                ADHandlerForMgmt.modifyUserFullName(domainName, loginId, distinguishedName, newName, null);
                modifiedFullName = newName;
                // The DN is rebuilt from the new name and the current container, so the audit and
                // the notifications see where the group is now.
                distinguishedName = "CN=" + CommonUtil.escapeString(newName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS) + "," + StrUtil.getContainerDNFromDN(distinguishedName);
            } catch (LocalizedException le) {
                addStatusMessage(MessageFormat.format(rb.getString("admp.mgmt.grp_mgmt.common.statmsg.error_modifying_name"), new Object[]{le.getMessage(rb)}), "SEVERE", "/images/error_icon.gif", "redtxtbold");
            }
        }
        if (!getUnAuthFieldsErrorMsg().isEmpty()) {
            addStatusMessage(getUnAuthFieldsErrorMsg(), null, null, null);
        }
        // Bulk rows read CREATION_MESSAGE as text, so it must not be left null.
        if (isBulkMgmt && nativeStatusProps.get("CREATION_MESSAGE") == null) {
            nativeStatusProps.setProperty("CREATION_MESSAGE", "");
        }
    }

    /**
     * Takes the group out of the groups removed on the form: same-domain ones directly, the
     * others per domain, through foreign security principals across forests.
     */
    private void removeGroups() {
        HashMap ouAndExcludeMap = null;
        // The OU map is only read when OU-based delegation is on; otherwise null is passed.
        if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
            ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, FcExecuteActionConstants.groupModificationRemGrpActionId, authObject);
        }
        Long forestId = com.adventnet.sym.adsm.common.server.ForestHandler.getForestId(domainName);
        Hashtable<String, ArrayList> domainGroups = new Hashtable<String, ArrayList>();
        ArrayList<String> failed = new ArrayList<String>();
        for (Object removed : toBeRemovedGroupList) {
            String groupDN = (String) removed;
            String groupDomain = DomainUtil.getDomainNamefromDN(groupDN);
            // The group list of each domain is loaded once and reused for the other groups in that
            // domain.
            ArrayList groups = domainGroups.get(groupDomain);
            if (groups == null) {
                groups = UserMgmtUtil.getGroupList(loginId, DomainUtil.getDefaultNamingContext(groupDomain), ouAndExcludeMap);
                domainGroups.put(groupDomain, groups);
            }
            // Membership is removed through the cross-forest path only when both forest ids are
            // known to differ. A null forest id for this domain treats every group as the same
            // forest.
            boolean isCrossForest = forestId != null && !forestId.equals(com.adventnet.sym.adsm.common.server.ForestHandler.getForestId(groupDomain));
            // An empty string means that group was removed; each failure text is collected into
            // one warning.
            String error = removeCrossDomainMemberShip(groupDomain, groups, groupDN, distinguishedName, isCrossForest);
            if (!error.isEmpty()) {
                failed.add(error);
            }
        }
        if (!failed.isEmpty()) {
            addStatusMessage(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.mod_single_user.err_msg_remove_groups"), new Object[]{String.join(", ", failed)}), "WARNING", "/images/alert.gif", "greentxtbold");
        }
    }

    /**
     * Adds one message to the status; single runs keep a list of messages, bulk rows one text.
     * A null status, image or style keeps the one set before, and a status never turns better.
     */
    protected void addStatusMessage(String message, String status, String image, String style) {
        if (isBulkMgmt) {
            String current = nativeStatusProps.getProperty("CREATION_MESSAGE", "");
            // Bulk rows keep one text, joined with spaces.
            nativeStatusProps.setProperty("CREATION_MESSAGE", current.isEmpty() ? message : current + " " + message);
        } else {
            Object current = nativeStatusProps.get("CREATION_MESSAGE");
            // A single run keeps a list of messages. A message that is not a list is replaced by a
            // new list.
            ArrayList messages = current instanceof ArrayList ? (ArrayList) current : new ArrayList();
            Hashtable hash = new Hashtable();
            hash.put("ERROR_MESSAGE", message);
            messages.add(hash);
            nativeStatusProps.put("CREATION_MESSAGE", messages);
        }
        String currentStatus = nativeStatusProps.getProperty("CREATION_STATUS");
        // A status can only get worse: SEVERE is never replaced, and WARNING is not replaced by
        // SUCCESS. For example, WARNING followed by SEVERE ends as SEVERE, and SEVERE followed by
        // WARNING stays SEVERE. A null status leaves it as it is.
        if (status != null && !"SEVERE".equalsIgnoreCase(currentStatus) && !("WARNING".equalsIgnoreCase(currentStatus) && "SUCCESS".equalsIgnoreCase(status))) {
            nativeStatusProps.setProperty("CREATION_STATUS", status);
            if ("SEVERE".equalsIgnoreCase(status)) {
                // A SEVERE status drops the success text so that it is not shown beside the error.
                nativeStatusProps.setProperty("STATUS_MESSAGE", "");
            }
        }
        if (image != null) {
            nativeStatusProps.setProperty("CREATION_IMAGE", image);
        }
        if (style != null) {
            nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", style);
        }
    }

    /**
     * Status of the directory write: SEVERE when the group itself failed, WARNING when some
     * groups it was added to failed, else SUCCESS.
     */
    public Properties getGroupErrorMessage(NativeError statusObject) {
        Properties statusProps = new Properties();
        ArrayList<Hashtable> messageList = new ArrayList<Hashtable>();
        // The group's own errors are looked up under searchString. A SEVERE result returns at
        // once, so errors for the added groups are not reported with it.
        if (statusObject.getErrorMessage(searchString, rb) != null) {
            ArrayList<Hashtable> errorList = statusObject.getErrorList(searchString);
            String severity = statusObject.getSeverityLevel(searchString);
            if ("SEVERE".equals(severity)) {
                // Single runs keep the error list as it is; bulk rows get it joined into one text.
                statusProps.setProperty("CREATION_STATUS", "SEVERE");
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                if (isBulkMgmt) {
                    statusProps.setProperty("CREATION_MESSAGE", joinMessages(errorList));
                } else {
                    statusProps.put("CREATION_MESSAGE", errorList);
                }
                return statusProps;
            }
            messageList.addAll(errorList);
        }
        for (Object group : groupList) {
            if (statusObject.getErrorMessage(group, rb) != null) {
                for (Hashtable error : statusObject.getErrorList(group)) {
                    if (error.get("NATIVE_ERROR_MESSAGE") != null) {
                        // Each native message gets the name of the failing group in brackets. This
                        // changes the error entries held in statusObject.
                        error.put("NATIVE_ERROR_MESSAGE", error.get("NATIVE_ERROR_MESSAGE") + " [" + StrUtil.getNameFromDN(group.toString()) + "]");
                    }
                    messageList.add(error);
                }
            }
        }
        if (!messageList.isEmpty()) {
            statusProps.setProperty("CREATION_STATUS", "WARNING");
            statusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.common.statmsg.updated_with_errors"));
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
            if (isBulkMgmt) {
                statusProps.setProperty("CREATION_MESSAGE", joinMessages(messageList));
            } else {
                statusProps.put("CREATION_MESSAGE", messageList);
            }
            return statusProps;
        }
        statusProps.setProperty("CREATION_STATUS", "SUCCESS");
        statusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
        statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
        // Bulk rows expect a string message even when there is nothing to say.
        if (isBulkMgmt) {
            statusProps.setProperty("CREATION_MESSAGE", "");
        }
        return statusProps;
    }

    private String joinMessages(ArrayList<Hashtable> messages) {
        StringBuilder text = new StringBuilder();
        for (Hashtable message : messages) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(rb.getString(String.valueOf(message.get("ERROR_MESSAGE"))));
            if (message.get("NATIVE_ERROR_MESSAGE") != null) {
                text.append(' ').append(message.get("NATIVE_ERROR_MESSAGE"));
            }
        }
        return text.toString();
    }

    @Override
    public boolean isAuthorizedObject() {
        // In workflow mode, delegation is not checked here.
        if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && !isWorkFlowMode) {
            return HelpdeskUtil.isAuthorizedObject(distinguishedName, domainName, DelegationUtil.MODIFY_SINGLE_GROUP_ACTION_ID, authObject, false);
        }
        // No OU list, or no DN yet, counts as authorized.
        if (authorizedOUList == null || authorizedOUList.isEmpty() || distinguishedName == null) {
            return true;
        }
        String dn = distinguishedName.toLowerCase();
        for (Object ou : authorizedOUList) {
            if (dn.endsWith(((String) ou).toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- audit

    /**
     * Writes the audit of one group's modification and returns its audit id; null when nothing
     * changed. The object id is added to auditObjectIdList unless the group failed.
     */
    public Long updateAuditEntries(ArrayList<Long> auditObjectIdList, Properties toAudit, String objectGuid) {
        Long auditId = 0L;
        try {
            reportId = isBulkMgmt ? ReportsUtil.BULK_GROUP_MODIFICATION_REPORT_ID : ReportsUtil.SINGLE_GROUP_MODIFICATION_REPORT_ID;
            String task = "admp.deleg.hdt_deleg.cre_role.action_name.mod_single_group";
            if (actionIdList == null) {
                actionIdList = new ArrayList<String>();
            }
            actionIdList.add(DelegationUtil.MODIFY_SINGLE_GROUP_ACTION_ID.toString());
            // Only an unchanged run that succeeded is left out of the audit. An unchanged run with
            // a warning or an error is still audited. The method returns null here, 0 when it
            // fails before an audit id exists, and the audit id otherwise.
            if (!isChangesFound && "SUCCESS".equalsIgnoreCase(nativeStatusProps.getProperty("CREATION_STATUS"))) {
                return null;
            }
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            if (authToken != null && !authToken.isEmpty()) {
                auditId = HDTAuditUtil.fillAuditDetails(loginId, hostId, authToken, reportId, auditDataObj, rb, moduleUsed, requestId, task, actionCategory);
            } else {
                auditId = HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, rb, moduleUsed, requestId, task, actionCategory);
            }
            String objectName = modifiedFullName != null ? modifiedFullName : fullName;
            Long objectId = HDTAuditUtil.fillAuditObjDetails(auditId, objectName, objectGuid != null ? objectGuid : guid, domainName, auditDataObj, objectType);
            // A missing status counts as SEVERE here, so the object is not added to the list and
            // no notification is sent.
            String creationStatus = nativeStatusProps.getProperty("CREATION_STATUS", "SEVERE");
            if (auditObjectIdList != null && !creationStatus.equalsIgnoreCase("SEVERE")) {
                auditObjectIdList.add(objectId);
            }
            // This is a copy, so the audit entries added below do not end up in
            // fcNativeProperties' own list.
            ArrayList propList = new ArrayList(fcNativeProperties.getPropList());
            addGroupAudit(propList);
            if (oldDistinguishedName != null) {
                ArrayList moved = new ArrayList();
                moved.add("<B>" + rb.getString("admp.mgmt.common.text.move_from") + "</B><br/>" + DirectoryObjectUtil.getOUNameFromDN(oldDistinguishedName));
                moved.add("<br/><B>" + rb.getString("admp.mgmt.common.text.move_to") + "</B><br/>" + DirectoryObjectUtil.getOUNameFromDN(distinguishedName));
                // A count of 2 marks a list value; a count of 1 marks a single value.
                propList.add(auditProp("container", moved, 2L));
            }
            if (modifiedFullName != null) {
                propList.add(auditProp("name", modifiedFullName, 1L));
            }
            if (toAudit != null) {
                if (toAudit.getProperty("TEMPLATE_NAME") != null) {
                    Properties template = auditProp(rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"), toAudit.getProperty("TEMPLATE_NAME"), 1L);
                    propList.add(template);
                }
                if (toAudit.getProperty("OU_NAME") != null) {
                    propList.add(auditProp("OUName", toAudit.getProperty("OU_NAME"), 1L));
                }
            }
            String status = statusText();
            if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
                status += rb.getString("admp.mgmt.delayed_task.audit_msg");
            }
            TechAuditAPI.getInstance().auditGroupModification(loginId, rb.getString(task), objectName, domainName, propList, customList, status, objectId, auditDataObj, rb);
            Hashtable auditInfo = new Hashtable();
            auditInfo.put("object_id", objectId);
            auditInfo.put("error_msg", status);
            HDTAuditUtil.fillAuditObjectStatus(auditInfo, auditDataObj, rb);
            CommonUtil.getPersistence().update(auditDataObj);
            // Audits from repeated calls, one per bulk row, are merged into one data object.
            if (auditDataObject == null) {
                auditDataObject = auditDataObj;
            } else {
                auditDataObject.merge(auditDataObj);
            }
            addDelayedTask(objectId, reportId);
            // The domain data refresh, the notification and the custom action run only for a
            // single run that did not fail.
            if (!isBulkMgmt && !creationStatus.equalsIgnoreCase("SEVERE")) {
                DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"Group"}, false);
                ArrayList<String> objectOUList = new ArrayList<String>();
                objectOUList.add(DirectoryObjectUtil.getOUNameFromDN(distinguishedName));
                String manager = getManagedBy();
                triggerNotifiation(auditId, objectId, objectName, manager, null, 3, reportId, domainName, rb, objectOUList);
                triggerCustomAction(objectId, objectName, manager, null, 3, reportId, domainName, rb, objectOUList);
            }
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Could not audit the modification of group " + distinguishedName, e);
        }
        return auditId;
    }

    private void addGroupAudit(ArrayList propList) {
        ArrayList values = new ArrayList();
        ArrayList<String> added = new ArrayList<String>();
        added.addAll(groupList);
        for (ArrayList<Properties> groups : otherDomainGroupList.values()) {
            for (Properties group : groups) {
                added.add(group.getProperty("DISTINGUISHED_NAME"));
            }
        }
        if (!added.isEmpty()) {
            values.add("<B>" + rb.getString("admp.audit.display_text.added") + "</B>");
            for (String dn : added) {
                values.add(ClientUtil.htmlEscape(dn));
            }
        }
        if (!toBeRemovedGroupList.isEmpty()) {
            values.add((values.isEmpty() ? "" : "<BR/>") + "<B>" + rb.getString("admp.audit.display_text.removed") + "</B>");
            for (Object dn : toBeRemovedGroupList) {
                values.add(ClientUtil.htmlEscape(String.valueOf(dn)));
            }
        }
        if (!values.isEmpty()) {
            propList.add(auditProp("memberOf", values, 2L));
        }
    }

    private static Properties auditProp(String ldapName, Object value, Long count) {
        Properties p = new Properties();
        p.put("ATTRIB_LDAP_NAME", ldapName);
        p.put("ATTRIB_VALUE_COUNT", count);
        p.put("ATTRIB_VALUE", value);
        return p;
    }

    /**
     * The status as plain text: the bulk text, or the single run's messages with their codes.
     */
    private String statusText() {
        Object messages = nativeStatusProps.get("CREATION_MESSAGE");
        String status = nativeStatusProps.getProperty("STATUS_MESSAGE", "");
        if (messages instanceof String) {
            String text = (String) messages;
            // The bulk text is used when present; otherwise the status text is used. Quotes and
            // line breaks are turned into plain characters for the audit.
            return (text.isEmpty() ? status : text).replaceAll("&quot;", "\"").replaceAll("<br/>", "\r");
        }
        StringBuilder text = new StringBuilder(status);
        if (messages instanceof ArrayList) {
            for (Object entry : (ArrayList) messages) {
                Hashtable message = (Hashtable) entry;
                String errorCode = (String) message.get("ERROR_CODE");
                // A code of "0" means there is no code to show.
                if (errorCode != null && !errorCode.equals("0")) {
                    text.append(rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code")).append(" - ").append(errorCode).append(" : ");
                }
                text.append(rb.getString(String.valueOf(message.get("ERROR_MESSAGE"))));
                if (message.get("NATIVE_ERROR_MESSAGE") != null) {
                    text.append(message.get("NATIVE_ERROR_MESSAGE"));
                }
            }
        }
        if (rusMessage != null && !rusMessage.trim().isEmpty()) {
            text.append(' ').append(rusMessage);
        }
        return text.toString();
    }

    private String getManagedBy() {
        FcLayoutField field = null;
        if (userData != null) {
            // userData is checked first, then the values sent from the client. An empty string
            // means there is no manager.
            field = userData.get(FcExecuteActionConstants.GROUP_MODIFICATION_MANAGED_BY_FIELD_ID);
        }
        if (field == null && fromClientData != null) {
            field = fromClientData.get(FcExecuteActionConstants.GROUP_MODIFICATION_MANAGED_BY_FIELD_ID);
        }
        if (field != null && field.getIComponent() instanceof FcManager) {
            String dn = ((FcManager) field.getIComponent()).getDn();
            return dn == null ? "" : dn;
        }
        return "";
    }

    @Override
    public void setStatusMsgForResponse(HttpServletRequest request) {
        // The audit is written before the status goes to the request. A single run passes no list,
        // so no object ids are collected.
        updateAuditEntries(null, null, guid);
        request.setAttribute("statusProps", nativeStatusProps);
        request.setAttribute("customScriptResult", customScriptResult);
        request.setAttribute("rusMessage", rusMessage);
    }

    // ---------------------------------------------------------------- workflow

    /**
     * Stores the form as a workflow request instead of running it. Returns the request id, or
     * -1 when workflow is not licensed, -2 when the group is outside the requester's OUs and -4
     * when nothing changed.
     */
    public Long createRequest(String domainName, JSONObject wfCreateRequestJson, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer aDData, Long loginId, Long layoutId, FcLayout executeFormLayout, Long templateCategoryId, HttpServletRequest request) {
        // -1 is also the result when anything fails.
        Long requestId = -1L;
        try {
            this.domainName = domainName;
            this.fromClientData = fromClientData;
            this.userData = userData;
            this.adData = aDData;
            this.loginId = loginId;
            // Trial editions are allowed without the workflow license.
            if (!LicenseMgr.getInstance().isTrailEdition() && !LicenseMgr.getInstance().isModuleLicensed("Workflow")) {
                return -1L;
            }
            FcGroupModificationMgmtHandler handler = FcGroupModificationMgmtHandler.getInstance();
            customFieldsContainer = new FcFormDataContainer();
            customFieldsContainer.splitCustomFields(fromClientData, false);
            Long objectCreationId = FcExecuteFormFlow.getNewObjectCreationId();
            Long newObjectIndexId = FcExecuteFormFlow.getNewObjectIndexId(objectCreationId, layoutId, guid);
            creationId = objectCreationId;
            objectIndexId = newObjectIndexId;
            for (FcFormDataContainer container : new FcFormDataContainer[]{fromClientData, customFieldsContainer, userData, aDData}) {
                if (container != null) {
                    handler.updateFieldsAttributes(container);
                    handler.updateFieldValuesToAttributes(container);
                }
            }
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            FcBulkExecuteFormFlow.fillDataObject(dataObj, newObjectIndexId, FcExecuteActionConstants.userDataId, userData, FcExecuteActionConstants.groupModificationTemplateCategoryId);
            FcBulkExecuteFormFlow.fillDataObject(dataObj, newObjectIndexId, FcExecuteActionConstants.resultDataId, fromClientData, FcExecuteActionConstants.groupModificationTemplateCategoryId);
            ArrayList<String> selectedSubTabs = FcBulkExecuteFormFlow.getSelectedSubTabs(executeFormLayout);
            FcBulkExecuteFormFlow.updateDataObjectForSubTabs(dataObj, newObjectIndexId, FcExecuteActionConstants.resultDataId, selectedSubTabs, templateCategoryId);
            JSONArray selectedIamApps = executeFormLayout.getSelectedIamAppsJsonArray();
            FcLayoutBulkViewHandler.addSelectedIamAppsRow(dataObj, newObjectIndexId, FcExecuteActionConstants.resultDataId, selectedIamApps, templateCategoryId);
            // The form rows are stored before the OU and change checks below, so they are added
            // even when -2 or -4 is returned.
            CommonUtil.getPersistence().add(dataObj);

            String containerName = FcLayoutUtil.getOUNameFromContainer(fromClientData);
            // With no container on the form, the group's current OU is used.
            if (containerName.equals("")) {
                containerName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
            }
            ArrayList ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
            // An empty requester OU list puts no limit on the container. Otherwise the container
            // must be in the list itself, or in the OUs found under it, matched exactly or by
            // suffix depending on the exclude-child-OU setting.
            if (!ouList.isEmpty() && !ouList.contains(containerName)) {
                Criteria c = WFRequesterUtil.isExcludeChildOu(domainName, loginId)
                        ? OUUtil.getOUCriteriaWithEquals("ADSMOUDetails", ouList)
                        : OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails", ouList);
                if (!OUUtil.getOUList(domainName, c).contains(containerName)) {
                    return -2L;
                }
            }
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            JSONArray resultFields = FcExecuteFormFlow.getModifiedFieldsList(templateCategoryId, fromClientData, fcExecuteFormBean.getADData(), rb, true, fcExecuteFormBean, loginId, true, false);
            IMgmtListener listener = fcExecuteFormBean.getIMgmtListener();
            // A change of sub-tab alone counts as a change, even when no field was changed.
            boolean isSubTabChanged = listener.getTemplateSelectedSubTab() != listener.getSelectedSubTab();
            if (resultFields.length() == 0 && !isSubTabChanged) {
                return -4L;
            }
            FcLayoutUpdateHandler.updateObjectCreationIdDetails(objectCreationId, domainName, containerName, layoutId);
            requestId = FcExecuteFormFlow.createWorkFlowRequest(objectCreationId, FcExecuteActionConstants.groupModificationTemplateCategoryId, loginId, domainName, wfCreateRequestJson, rb);
        } catch (Exception e) {
            mgmtLog.log(Level.WARNING, "Could not create the group modification request", e);
        }
        return requestId;
    }
}
