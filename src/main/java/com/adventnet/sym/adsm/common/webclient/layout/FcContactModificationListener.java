/*
 * Applies a single-contact edit submitted from a form layout to the directory, then records and
 * reports the outcome. Before editing, getADValues reads the contact's current values and passes
 * them to each field component. fillMandatoryFields captures the DN, name, Exchange data and
 * authorized memberOf groups into fields that the later steps read. doAction stores the request's
 * containers and runs modifyContact. modifyContact works out what changed, may move the contact,
 * checks the license and then calls modifyContactAction, which writes every kind of change and
 * fills nativeStatusProps. setStatusMsgForResponse then reads that status, writes the audit
 * record, refreshes domain data and triggers notifications.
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
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcContactModificationMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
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
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the state of one contact through loading, modification and auditing in mutable instance
 * fields, so one instance serves one contact and request at a time.
 */
public class FcContactModificationListener extends FcADMgmtListener {

    /**
     * Contact name read from the directory's name attribute; it is used for the target DN on a
     * move, the audit entries, OBJECT_NAME for the custom script, and notifications.
     */
    String fullName = "";
    /**
     * Current DN of the contact, empty until fillMandatoryFields runs; modifyContact replaces it
     * with the new DN only after a move succeeds.
     */
    String distinguishedName = "";
    /**
     * LDAP filter for this contact built in modifyContact; it is also the key used to look up the
     * contact's own errors in the returned NativeError.
     */
    String searchString = "";
    /**
     * objectGUID of the contact being edited; used to read its directory values and to identify
     * the object in the audit record.
     */
    String guid = "";

    /**
     * Authorized container DNs; null or empty means no OU restriction in isAuthorizedObject, and
     * modifyContact then uses the default naming context as the search base.
     */
    ArrayList authorizedOUList = null;
    /**
     * DNs of same-domain groups to add the contact to, taken from fcNativeProperties after the
     * modified fields are converted.
     */
    ArrayList groupList = null;
    /**
     * Filled in modifyContact with domain, name, attribute lists, groups, custom attributes and
     * optional script and prevent-deletion details.
     */
    Hashtable auditLogProps = new Hashtable();

    /**
     * Prefix of the contact's legacyExchangeDN cut before "/cn=recipients/cn="; written as
     * msExchAdminGroup and used to decide whether the Exchange path is taken.
     */
    String legacyExchangeDN = "";
    String mailNickname = null;
    /**
     * True only when both targetAddress and mailNickname were read; getSelectedSubTab uses it to
     * choose the tab to open.
     */
    boolean isMailEnabledContact = false;
    /**
     * Exchange version read from msExchVersion; 0 means it was not read, and the
     * hide-from-address-lists step is then skipped.
     */
    Long msExchVersion = 0L;
    /**
     * Custom attribute entries to write separately from the main attributes; on the Exchange path,
     * the Exchange custom attributes are moved out of it.
     */
    ArrayList<Hashtable> customList;
    FcLayout executeFormLayout = null;
    /**
     * Extra LDAP-name-to-value pairs supplied by the caller, merged into the client values in
     * modifyContact.
     */
    Properties fieldValueList = new Properties();
    /**
     * Output of the custom script, if it ran; exposed to the request as customScriptResult.
     */
    String customScriptResult = "";
    boolean preventDeletion = false;
    /**
     * Set only when a move is attempted; setStatusMsgForResponse uses it to add the from/to
     * container audit entry.
     */
    String oldDistinguishedName = null;

    /**
     * Attribute names returned by getMandatoryFields; fillMandatoryFields reads all of these
     * except manager from the fetched values.
     */
    String[] mandatoryFields = {"name", "distinguishedName", "legacyExchangeDN", "mailNickname", "targetAddress", "proxyAddresses", "msExchVersion", "manager",};

    /**
     * Fields locked in restrictFieldsFromEditing; msExchAdminGroup is instead set from
     * legacyExchangeDN in modifyContact.
     */
    String[] restrictedFields = {"msExchAdminGroup"};

    /**
     * Sub-tab index returned by getSelectedSubTab for a contact without mail; MAIL_ENABLED_CONTACT
     * below is the index for a mail-enabled contact.
     */
    public static int NO_MAIL_CONTACT = 0;
    public static int MAIL_ENABLED_CONTACT = 1;

    /**
     * Shorter overload that forwards with no form layout, so executeFormLayout becomes null.
     */
    @Override
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId) {
        doAction(creationId, domainName, executeLayout, fromClientData, userData, adData, fcIamApps, loginId, null);
    }

    /**
     * Copies the request's containers into the inherited fields and runs the whole modification
     * synchronously; objectType "contact" is later passed to the audit object details.
     */
    @Override
    public void doAction(Long creationId, String domainName, FcLayout executeLayout, FcFormDataContainer fromClientData, FcFormDataContainer userData, FcFormDataContainer adData, FcIamApps fcIamApps, Long loginId, FcLayout executeLayoutForm) {
        this.creationId = creationId;
        this.executeLayout = executeLayout;
        this.fromClientData = fromClientData;
        this.userData = userData;
        this.adData = adData;
        this.loginId = loginId;
        this.executeFormLayout = executeLayoutForm;
        this.objectType = "contact";
        modifyContact();
    }

    @Override
    public void setFieldValueList(Properties fieldValue) {
        this.fieldValueList = fieldValue;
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
        // A new list is built on each call, so callers can change it without affecting the
        // mandatoryFields array.
        ArrayList ar = new ArrayList();
        Collections.addAll(ar, mandatoryFields);
        return ar;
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

    /**
     * Marks every field whose first attribute's LDAP name matches a restricted name, ignoring
     * case, as restricted and unauthorized; each field must have at least one attribute or get(0)
     * throws.
     */
    @Override
    public void restrictFieldsFromEditing(FcFormDataContainer fcLayoutTabFields) {
        Enumeration<FcLayoutField> e = fcLayoutTabFields.elements();
        while (e.hasMoreElements()) {
            FcLayoutField fcLayoutField = e.nextElement();
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            String ldapName = fcAttributesList.get(0).getAttribLdapName();
            for (int i = 0; i < restrictedFields.length; i++) {
                if (restrictedFields[i].equalsIgnoreCase(ldapName)) {
                    fcLayoutField.setIsRestricted(true);
                    fcLayoutField.setIsAuthorized(false);
                }
            }
        }
    }

    /**
     * Used to set the default template field values from the AD.
     */
    @Override
    public void getADValues(Long templateCategoryId, FcFormDataContainer fcLayoutTabFields, FcFormDataContainer adDataContainer, Long loginId) {
        try {
            // Collects the LDAP names this template needs and reads their current values for the
            // contact identified by guid.
            ArrayList attribList = FcExecuteFormFlow.getLDAPNames(templateCategoryId, fcLayoutTabFields);
            Properties valuesList = FcExecuteFormFlow.getObjectProperties(guid, domainName, loginId, attribList, fcLayoutTabFields);
            // Mandatory fields must be extracted before fillADValues, because fillADValues passes
            // legacyExchangeDN and the memberOf data to the components; distinguishedName is also
            // needed by the preventDeletion lookup below.
            fillMandatoryFields(valuesList);
            // preventDeletion is derived from the object's ACEs rather than taken from the read
            // values, and is stored as a one-element list so components read it like any other
            // value.
            if (attribList.contains("preventDeletion") && distinguishedName != "") {
                preventDeletion = ADHandler.getACEsFromDN(domainName, this.loginId, distinguishedName, "preventDeletion", "");
                ArrayList temp = new ArrayList();
                temp.add(String.valueOf(preventDeletion));
                valuesList.put("preventDeletion", temp);
            }
            fillADValues(fcLayoutTabFields, adDataContainer, valuesList, loginId, true);
        } catch (Exception e) {
            // On failure the stack trace is printed only; fields keep whatever values were set
            // before the error.
            e.printStackTrace();
        }
    }

    /**
     * Fills the AD values to client field components
     */
    @Override
    public void fillADValues(FcFormDataContainer fcFormDataContainer, FcFormDataContainer adDataContainer, Properties valuesList, Long loginId, boolean showADValue) {
        try {
            Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
            while (e.hasMoreElements()) {
                FcLayoutField fcLayoutField = e.nextElement();
                // A fresh context object is built per field, carrying domain, login, legacy
                // Exchange prefix and group details to the component.
                Properties prop = new Properties();
                prop.put("domainName", domainName);
                prop.put("loginId", loginId);

                // authObject is added only when present, because Properties rejects null values.
                if (authObject != null) {
                    prop.put("authObj", authObject);
                }
                prop.put("legacyExchangeDN", legacyExchangeDN);
                prop.put("groupDetailsTable", groupDetailsTable);
                // these components are filled from the authorized memberOf list
                if (memberOfList != null && (fcLayoutField.getComponentId() == 8 || fcLayoutField.getComponentId() == 20)) {
                    // memberOfList holds only the authorized group DNs, so these components get
                    // the filtered list instead of the raw memberOf values.
                    Properties tempProp = new Properties();
                    tempProp.put("memberOf", memberOfList);
                    fcLayoutField.getIComponent().setValuesFromAD(fcLayoutField, adDataContainer, tempProp, prop, showADValue);
                } else {
                    fcLayoutField.getIComponent().setValuesFromAD(fcLayoutField, adDataContainer, valuesList, prop, showADValue);
                }
            }
        } catch (Exception e) {
            // Errors stop the loop, so fields after the failing one are not filled.
            e.printStackTrace();
        }
    }

    /**
     * Each value arrives as a list, and only its first element is used; a missing attribute leaves
     * the field at its earlier value.
     */
    @Override
    public void fillMandatoryFields(Properties valuesList) {
        try {
            ArrayList legacyDNValueList = (ArrayList) valuesList.get("legacyExchangeDN");
            if (legacyDNValueList != null) {
                String legacyDN = (String) legacyDNValueList.get(0);
                // Example: "/o=Org/ou=Admins/cn=Recipients/cn=jane" gives "/o=Org/ou=Admins"; the
                // search is case-insensitive, and if the marker is absent legacyExchangeDN is
                // unchanged.
                int index = legacyDN.toLowerCase().lastIndexOf("/cn=recipients/cn=");
                if (index != -1) {
                    legacyExchangeDN = legacyDN.substring(0, index);
                }
            }
            ArrayList targetAddressValueList = (ArrayList) valuesList.get("targetAddress");
            if (targetAddressValueList != null) {
                existingTargetAddress = (String) targetAddressValueList.get(0);
            }
            ArrayList mailNicknameValueList = (ArrayList) valuesList.get("mailNickname");
            if (mailNicknameValueList != null) {
                mailNickname = (String) mailNicknameValueList.get(0);
            }
            ArrayList exchServerVersionList = (ArrayList) valuesList.get("msExchVersion");
            if (exchServerVersionList != null) {
                // A non-numeric value throws here, and the outer catch then skips every later
                // step, including the DN, name and memberOf handling.
                msExchVersion = Long.parseLong((String) exchServerVersionList.get(0));
            }
            ArrayList distinguishedNameValueList = (ArrayList) valuesList.get("distinguishedName");
            if (distinguishedNameValueList != null) {
                distinguishedName = (String) distinguishedNameValueList.get(0);
                // The DN is also given to fcNativeProperties so later attribute conversion works
                // on the same object.
                fcNativeProperties.setDN(distinguishedName);
            }
            ArrayList fullNameValueList = (ArrayList) valuesList.get("name");
            if (fullNameValueList != null) {
                fullName = (String) fullNameValueList.get(0);
            }
            ArrayList proxyAddressesValueList = (ArrayList) valuesList.get("proxyAddresses");
            if (proxyAddressesValueList != null) {
                existingProxyAddresses = proxyAddressesValueList;
            }
            // A contact counts as mail-enabled only when both targetAddress and mailNickname were
            // present in the fetched values.
            if (existingTargetAddress != null && mailNickname != null) {
                isMailEnabledContact = true;
            }

            ArrayList list = (ArrayList) valuesList.get("memberOf");
            // memberOfScope must be an Integer; if it is absent, unboxing throws and the catch
            // skips the memberOf processing.
            int dataLevel = (Integer) valuesList.get("memberOfScope");
            setMemberOfValues(list, dataLevel);
            mgmtLog.log(Level.INFO, " Mail Enabled Contact : " + isMailEnabledContact);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the contact's memberOf DNs into the subset the operator may manage, keeping both the
     * DN list and the full group details.
     */
    public void setMemberOfValues(ArrayList MemberOfList, int dataLevel) {
        // The numeric data level is converted to the scope string that both lookups expect.
        String scope = getScopeFromDataLevel(dataLevel);
        // A null list leaves memberOfList and groupDetailsTable exactly as they were.
        if (MemberOfList != null) {
            Hashtable authorizedGroupList = new Hashtable();
            memberOfList = new ArrayList();
            String[] columns = {"DOMAIN_NAME", "OBJECT_GUID", "DISTINGUISHED_NAME", "SID_STRING", "GROUPTYPE", "GROUP_NAME"};
            // Lists longer than 40 go through loadMemberOfData, and 40 or fewer through
            // GroupHandler; for example, 41 DNs take the first path. Both filter by the contact
            // add-group action.
            if (MemberOfList.size() > 40) {
                authorizedGroupList = loadMemberOfData(MemberOfList, scope, FcExecuteActionConstants.contactModificationAddGrpActionId, authObject);
            } else {
                authorizedGroupList = GroupHandler.getGroupsPropFromDN(domainName, loginId, MemberOfList, FcExecuteActionConstants.contactModificationAddGrpActionId, authObject, scope);
            }

            // memberOfList is rebuilt from the DISTINGUISHED_NAME of each authorized entry, so its
            // order follows the Hashtable's key order, not the input order.
            Iterator iter = authorizedGroupList.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                Properties properties = (Properties) authorizedGroupList.get(key);
                memberOfList.add((String) properties.get("DISTINGUISHED_NAME"));

            }

            // The details table is passed to every component through fillADValues.
            groupDetailsTable = authorizedGroupList;
        }
    }

    @Override
    public int getSelectedSubTab() {
        if (isMailEnabledContact) {
            return MAIL_ENABLED_CONTACT;
        } else {
            return NO_MAIL_CONTACT;
        }
    }

    /**
     * This listener always handles one object, never a bulk run.
     */
    @Override
    public boolean getIsBulkMgmt() {
        return false;
    }

    @Override
    public Properties getNativeStatusProps() {
        return null;
    }

    @Override
    public void setSingleUserErrorMessage(String appsResult) {

    }

    /**
     * Orchestrates the edit: works out the changes, moves the contact if asked, checks the
     * license, then calls modifyContactAction. All outcomes are written to nativeStatusProps
     * rather than thrown.
     */
    public void modifyContact() {
        Properties delayTaskProps = new Properties();
        try {
            mgmtLog.log(Level.INFO, " FcContact Modification Started ");
            this.setSourceAction("admp.workflow.create_request.sub_category.contact_modification");
            // Set before any work; only the no-changes branch resets it, and
            // setStatusMsgForResponse uses it to decide whether to audit.
            isChangesFound = true;
            // get the modified fields container.
            FcFormDataContainer modifiedFieldsContainer = new FcFormDataContainer();
            // Collects the fields to apply into modifiedFieldsContainer from the client and
            // directory data; this listener is passed in so the helper can call back into it.
            FcExecuteFormFlow.fillModifiedFields(FcExecuteActionConstants.contactModificationTemplateCategoryId, modifiedFieldsContainer, fromClientData, adData, rb, null, loginId, guid, domainName, executeFormLayout, this);
            // to update the custom attribs. 
            FcFormDataContainer customFieldsContainer = new FcFormDataContainer();
            // Custom fields go into their own container, because they are written in a separate
            // modify call after the main attributes.
            customFieldsContainer.splitCustomFields(modifiedFieldsContainer);
            FcContactModificationMgmtHandler.getInstance().updateFieldsAttributes(modifiedFieldsContainer);
            FcContactModificationMgmtHandler.getInstance().updateFieldsAttributes(customFieldsContainer);
            // When memberOf changed in the submission but not in the directory data, the directory
            // values are re-read for the field keyed 520 only. This also refreshes memberOfList
            // and groupDetailsTable before group changes are computed.
            if (isFieldModified("memberOf", modifiedFieldsContainer) && !isFieldModified("memberOf", adData)) {
                FcFormDataContainer tempModFieldsContainer = new FcFormDataContainer();
                tempModFieldsContainer.put(520L, modifiedFieldsContainer.get(520L));
                getADValues(FcExecuteActionConstants.contactModificationTemplateCategoryId, tempModFieldsContainer, adData, loginId);
            }
            // update and fill the fields attributes id if it is modified from client to the modified fields.
            FcContactModificationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);

            // Values are copied onto attributes only after the attribute ids were updated above,
            // for all three containers.
            FcContactModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(modifiedFieldsContainer);
            FcContactModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(customFieldsContainer);
            FcContactModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);

            Properties domainProp = new Properties();
            domainProp.put("domainName", this.domainName);
            // Builds the LDAP-name-to-value map from the client fields, then merges in
            // fieldValueList.
            Properties ldapVsValueProps = FcContactModificationMgmtHandler.getInstance().getLdapVsValues(fromClientData, domainProp);
            ldapVsValueProps = FcContactModificationMgmtHandler.getInstance().getLdapVsValuesFromAD(this.fieldValueList, ldapVsValueProps);

            if (this.legacyExchangeDN != null) {
                // msExchAdminGroup is restricted in the form, so its value always comes from the
                // prefix derived in fillMandatoryFields.
                ldapVsValueProps.setProperty("msExchAdminGroup", this.legacyExchangeDN);
            }
            this.customList = getCustomAttribsProperties(customFieldsContainer, true, ldapVsValueProps, "contact");
            FcNativeProperties fcNativeProperties = this.fcNativeProperties;
            // Converts the modified fields into fcNativeProperties; props then carries extra keys
            // read below, such as OUName, userName, preventDeletion and customScriptDetails.
            addAttributeToNativeProps(modifiedFieldsContainer, fcNativeProperties, ldapVsValueProps, "contact");
            Properties props = fcNativeProperties.getProps();

            this.groupList = fcNativeProperties.getGroupList();
            otherDomainGroupList = fcNativeProperties.getOtherDomainGroupList();

            // move the contact when a new container was chosen
            if (props.get("OUName") != null) {
                String OUName = (String) props.get("OUName");
                // If the operator may not place objects in the chosen container, the run stops
                // with SEVERE before anything is written.
                if (!HelpdeskUtil.isAuthorizedOU(domainName, loginId, OUName, FcExecuteActionConstants.contactModificationSelectContainerActionId, authObject)) {
                    this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                    String statusMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_contact.message_OU_failure"), new Object[]{OUName});
                    this.nativeStatusProps.setProperty("STATUS_MESSAGE", statusMsg);
                    return;
                }
                // Example: fullName "Jane Doe" and OUName "OU=Sales,DC=example,DC=com" give
                // "CN=Jane Doe,OU=Sales,DC=example,DC=com"; special characters in the name are
                // escaped first.
                String newdistinguishedName = "CN=" + CommonUtil.escapeString(fullName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS) + "," + OUName;
                // The comparison is case-sensitive, so a DN that differs only in case still
                // triggers a move.
                if (!distinguishedName.equals(newdistinguishedName)) {
                    oldDistinguishedName = distinguishedName;
                    try {
                        ADHandlerForMgmt.moveObject(domainName, ADHandler.getDomainDetails(domainName, loginId, OUName), oldDistinguishedName, OUName);
                        // The DN is updated only after the move succeeds, so the search filter and
                        // every later write target the contact's new location.
                        distinguishedName = newdistinguishedName;
                    } catch (LocalizedException le) {
                        le.printStackTrace();
                        Hashtable hash = new Hashtable();
                        String statusMsg = MessageFormat.format(rb.getString("admp.mgmt.contact_mgmt.common.statmsg.unable_to_modify_contact_error"), new Object[]{le.getMessage(rb)});
                        hash.put("ERROR_MESSAGE", statusMsg);
                        statusMsg = MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_contacts.statmsg.error_moving_contact"), new Object[]{le.getMessage(rb)});
                        hash.put("NATIVE_ERROR_MESSAGE", statusMsg);
                        if (this.nativeStatusProps.get("CREATION_MESSAGE") == null) {
                            this.nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                        }
                        ((ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                        this.nativeStatusProps.setProperty("STATUS_MESSAGE", "");
                        this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                        this.nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                        this.nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                        return;
                    } catch (Exception e) {
                        // Other exceptions are only printed; processing continues with the
                        // unchanged distinguishedName.
                        e.printStackTrace();
                    }
                }
            }
            // Taken after any move, so the authorized-OU suffix check below tests the contact's
            // current location.
            String searchDN = this.distinguishedName;
            // Example: DN "CN=Jane,OU=Sales,DC=ex,DC=com" gives
            // "(&(objectClass=contact)(objectCategory=contact)(distinguishedName=CN=Jane,OU=Sales,DC=ex,DC=com))",
            // with special characters escaped.
            this.searchString = "(&(objectClass=contact)(objectCategory=contact)(distinguishedName=" + CommonUtil.escapeSpecialCharacters(distinguishedName) + "))";

            mgmtLog.log(Level.INFO, " Contact Modification : domainName " + this.domainName);
            mgmtLog.log(Level.INFO, " LoginId  " + this.loginId);
            mgmtLog.log(Level.INFO, " Contact Name :" + this.fullName);
            mgmtLog.log(Level.INFO, " getPropsList " + this.fcNativeProperties.getPropList());
            mgmtLog.log(Level.INFO, " modifyList " + this.fcNativeProperties.getModifyList());
            mgmtLog.log(Level.INFO, " GroupsList " + this.groupList);
            mgmtLog.log(Level.INFO, " OtherDomainGroupList " + this.otherDomainGroupList);
            mgmtLog.log(Level.INFO, " customList " + this.customList);

            // Combines same-domain group DNs with the DNs from every other domain's group list, so
            // the audit properties list all groups added.
            ArrayList<String> fullGroupList = new ArrayList();
            fullGroupList.addAll(this.groupList);
            for (Enumeration e = this.otherDomainGroupList.elements(); e.hasMoreElements();) {
                ArrayList<Properties> groups = (ArrayList<Properties>) e.nextElement();
                for (Properties otherDomainGroupProps : groups) {
                    fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
                }
            }
            auditLogProps.put("domainName", this.domainName);
            auditLogProps.put("userName", this.fullName);
            auditLogProps.put("propList", this.fcNativeProperties.getPropList());
            auditLogProps.put("modifyList", this.fcNativeProperties.getModifyList());
            auditLogProps.put("groupList", fullGroupList);
            auditLogProps.put("customList", this.customList);
            if (props.get("customScriptDetails") != null) {
                auditLogProps.put("CustomScriptDetails", (Properties) props.get("customScriptDetails"));
            }
            if (props.get("preventDeletion") != null) {
                auditLogProps.put("preventDeletion", (String) props.get("preventDeletion"));
            }
            // When the contact-management license is exceeded, the run ends with WARNING and
            // nothing is written.
            boolean isLicenseExceeded = CommonUtil.isLicenseExceeded("contactMgmt");
            if (isLicenseExceeded) {
                Hashtable hash = new Hashtable();
                hash.put("ERROR_MESSAGE", rb.getString("client.contacts.CSVContactListener.could_not_update_more_than_100_objects_license_level_exceeded"));
                if (this.nativeStatusProps.get("CREATION_MESSAGE") == null) {
                    this.nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                }
                ((ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                this.nativeStatusProps.setProperty("CREATION_STATUS", "WARNING");
                this.nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                this.nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
                return;
            }

            delayTaskProps.setProperty("objDN", distinguishedName);
            // processDelayTasks may queue delayed tasks; a non-empty delayedTaskDO alone is enough
            // to enter the write branch below.
            processDelayTasks(fcNativeProperties, delayTaskProps);
            // Any attribute, group, custom, removal, props or delayed-task change enters the write
            // path; otherwise the run reports success with "no changes".
            if (this.fcNativeProperties.getPropList().size() > 0 || this.groupList.size() > 0 || this.customList.size() > 0 || this.toBeRemovedGroupList.size() > 0 || props.size() > 0 || !delayedTaskDO.isEmpty()) {
                // With no OU restriction, the domain's default naming context is the search base.
                if (authorizedOUList == null || authorizedOUList.size() == 0) {
                    Properties properties = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                    String defaultNamingContext = properties.getProperty("DEFAULT_NAMING_CONTEXT");
                    modifyContactAction(fcNativeProperties, props, customList, defaultNamingContext);
                } else {
                    // The first authorized OU that is a case-insensitive suffix of the DN becomes
                    // the search base. For example, "ou=sales,dc=ex,dc=com" matches
                    // "cn=jane,ou=sales,dc=ex,dc=com". If none match, no write happens, but
                    // BG_TASK_MSG is still set.
                    for (int i = 0; i < authorizedOUList.size(); i++) {
                        String dn = ((String) authorizedOUList.get(i)).toLowerCase();
                        String s = searchDN.toLowerCase();
                        if (s.endsWith(dn)) {
                            modifyContactAction(fcNativeProperties, props, customList, (String) authorizedOUList.get(i));
                            break;
                        }
                    }
                }
                String delayedTaskMsg = getSuccessMsgString();
                this.nativeStatusProps.setProperty("BG_TASK_MSG", delayedTaskMsg);
            } else {
                this.nativeStatusProps.setProperty("CREATION_STATUS", "SUCCESS");
                this.nativeStatusProps.setProperty("STATUS_MESSAGE", rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found"));
                this.nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
                isChangesFound = false;
            }
        } catch (Exception e) {
            // Unexpected errors are logged only; nativeStatusProps keeps whatever the earlier
            // steps set.
            mgmtLog.log(Level.SEVERE, "Native Exception : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Writes the changes in a fixed order: main attributes and added groups, custom attributes,
     * email policy, Exchange hiding, Exchange custom attributes, group removals, cross-domain
     * additions, prevent-deletion, custom script, rename, and the unauthorized-fields note.
     */
    private void modifyContactAction(FcNativeProperties fcNativeProperties, Properties props, ArrayList customList, String containerDN) {
        boolean usePowerShell = false;
        Integer exchType = 0;
        boolean updatePolicy = false;

        // Read before any write, so the Exchange step below sees the requested hide value.
        String hideAddressBook = (String) props.get("msExchHideFromAddressLists");
        Properties domainProp = new Properties();
        domainProp.put("domainName", this.domainName);
        // Rebuilt from the client data alone, without fieldValueList, only to read the
        // msExchPoliciesExcluded flag.
        Properties ldapVsValueProps = FcContactModificationMgmtHandler.getInstance().getLdapVsValues(fromClientData, domainProp);
        String policyIncluded = (String) ldapVsValueProps.get("msExchPoliciesExcluded");
        // The Exchange path is used only when the admin group prefix passes the Exchange 2007
        // check.
        if (this.legacyExchangeDN != null && ExchangeUtil.checkExchangeGroup2007(this.legacyExchangeDN, this.domainName)) {
            usePowerShell = true;
        }
        // The policy update runs only when props carries this one fixed policy GUID and the
        // Exchange path is active.
        if (props.get("msExchPoliciesIncluded") != null && props.get("msExchPoliciesIncluded").equals("{26491CFC-9E50-4857-861B-0CB8DF22B5D7}") && usePowerShell) {
            updatePolicy = true;
        }
        ArrayList<Map<String, String>> exchCustomList = new ArrayList<Map<String, String>>();
        // On the Exchange path, Exchange custom attributes move from customList into
        // exchCustomList. Decrementing i and count after a removal keeps the next entry, which
        // shifts down, from being skipped. customList and the parameter are the same list when
        // called from modifyContact.
        if (usePowerShell) {
            Map<String, String> propAttribHash;
            int count = this.customList.size();
            for (int i = 0; i < count; i++) {
                propAttribHash = this.customList.get(i);
                String attribLdapName = propAttribHash.get("ATTRIB_LDAP_NAME");
                for (String custAttrib : UserMgmtUtil.exchCustAttribList) {
                    if (custAttrib.equalsIgnoreCase(attribLdapName)) {
                        exchCustomList.add(propAttribHash);
                        this.customList.remove(i);
                        count--;
                        i--;
                    }
                }
            }
        }
        // Server details and type are resolved only on the Exchange path; otherwise
        // exchangeServerDetails stays null.
        Properties exchangeServerDetails = null;
        if (usePowerShell) {
            String exchVersion = ExchangeUtil.getExchangeVersion(this.msExchVersion);
            exchangeServerDetails = ExchangeUtil.getExchangeServerDetails(this.domainName, exchVersion);
            exchType = ExchangeUtil.getExchType(exchVersion);
        }
        try {
            // One call writes the main attributes and adds the same-domain groups, searching under
            // containerDN with searchString.
            this.statusObject = ADHandler.searchAndModifyContact(domainName, loginId, containerDN, this.searchString, StrUtil.getContainerDNFromDN(distinguishedName), fcNativeProperties.getPropList(), this.groupList, false);

            // This replaces nativeStatusProps completely, dropping any status set earlier in the
            // run.
            this.nativeStatusProps = getSingleContactErrorMessage(this.statusObject);
            // Captured right after the main write; the custom-script decision below uses this
            // value even if later steps change the status.
            String CREATION_STATUS = this.nativeStatusProps.getProperty("CREATION_STATUS");
            // Custom attributes are written only when the main write was not SEVERE; their errors
            // are merged into nativeStatusProps.
            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE") && !customList.isEmpty()) {
                NativeError customError = ADHandler.searchAndModifyContact(domainName, loginId, containerDN, searchString, StrUtil.getContainerDNFromDN(distinguishedName), customList, new ArrayList(), false);
                AddUserErrorHandler.setSingleUserCustomAttributesError(rb, nativeStatusProps, customError, searchString);
            }
            if (updatePolicy && CREATION_STATUS != null && !CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                ADHandler.updateEmailPolicy(this.domainName, this.loginId, distinguishedName, exchangeServerDetails);
            }

            // Hiding from address lists runs when a hide value was given, or when there is no
            // included policy, a mail alias is set and policies are excluded, and only on the
            // Exchange path with a known version.
            if (((hideAddressBook != null) || ((props.get("msExchPoliciesIncluded") == null) && (props.get("mailAlias") != null) && (policyIncluded.equalsIgnoreCase("true")))) && usePowerShell && this.msExchVersion.longValue() != 0L) {
                String hideFromAddrListErr = ADHandler.setExchangeAttribute(this.domainName, this.loginId.longValue(), this.distinguishedName, "mailContact", hideAddressBook, exchangeServerDetails, (String) props.get("mailAlias"), "msExchHideFromAddressLists");
                if (hideFromAddrListErr.trim().length() > 0) {
                    // An error adds an alert message; empty status and style arguments leave the
                    // current status unchanged.
                    setNativeStatusProps(hideFromAddrListErr, "", "/images/alert.gif", "");
                }
            }
            // Exchange custom attributes are written with no check of the earlier status.
            if (!exchCustomList.isEmpty()) {
                NativeError customErr = ADHandler.searchAndModifyContact(domainName, loginId, containerDN, searchString, StrUtil.getContainerDNFromDN(distinguishedName), exchCustomList, new ArrayList(), false);
                AddUserErrorHandler.setSingleUserCustomAttributesError(rb, nativeStatusProps, customErr, this.searchString);
            }

            Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            // Each group to remove is handled by its domain: same-domain groups are removed at
            // once, and the others are grouped by domain for the pass below.
            if (!this.toBeRemovedGroupList.isEmpty()) {
                String defaultNamingContext = DomainUtil.getDefaultNamingContext(this.domainName);
                HashMap ouAndExcludeMapForAction = null;
                if (isOUDelegation) {
                    ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, FcExecuteActionConstants.contactModificationRemGrpActionId, authObject);
                }
                // A local list of groups the operator may act on, limited by delegated OUs when
                // OU-based delegation is on; it is separate from the groupList field.
                ArrayList groupList = UserMgmtUtil.getGroupList(loginId, defaultNamingContext, ouAndExcludeMapForAction);
                Hashtable<String, ArrayList<String>> crossDomainGroups = new Hashtable<String, ArrayList<String>>();
                for (int i = 0; i < toBeRemovedGroupList.size(); i++) {
                    String groupDN = (String) toBeRemovedGroupList.get(i);
                    String groupDomainName = DomainUtil.getDomainNamefromDN(groupDN);
                    if (!groupDomainName.equalsIgnoreCase(this.domainName)) {
                        ArrayList<String> tempList = crossDomainGroups.get(groupDomainName);
                        if (tempList == null) {
                            tempList = new ArrayList<String>();
                            crossDomainGroups.put(groupDomainName, tempList);
                        }
                        tempList.add(groupDN);
                        continue;
                    }
                    removeCrossDomainMemberShip(groupDomainName, groupList, groupDN, distinguishedName, false);
                }
                if (!crossDomainGroups.isEmpty()) {
                    // A group domain with the same forest id as the contact's domain is handled as
                    // cross-domain only; a different id marks it cross-forest.
                    Long forestId = ForestHandler.getForestId(this.domainName);
                    for (Enumeration e = crossDomainGroups.keys(); e.hasMoreElements();) {
                        String groupDomain = (String) e.nextElement();
                        ArrayList<String> crossDomainList = crossDomainGroups.get(groupDomain);
                        String defNC = DomainUtil.getDefaultNamingContext(groupDomain);
                        if (isOUDelegation) {
                            ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(groupDomain, FcExecuteActionConstants.contactModificationRemGrpActionId, authObject);
                        }
                        ArrayList otherDomainGroupList = UserMgmtUtil.getGroupList(loginId, defNC, ouAndExcludeMapForAction);
                        Long tempForestId = ForestHandler.getForestId(groupDomain);
                        boolean isCrossForest = true;
                        if (forestId.equals(tempForestId)) {
                            isCrossForest = false;
                        }
                        for (String groupDN : crossDomainList) {
                            removeCrossDomainMemberShip(groupDomain, otherDomainGroupList, groupDN, this.distinguishedName, isCrossForest);
                        }
                    }
                }
            }
            if (!this.otherDomainGroupList.isEmpty()) {
                // Adds the contact to groups in other domains; any error text makes the whole run
                // SEVERE with a combined message.
                StringBuilder otherDomainGroupError = addToCrossDomainGroups(this.domainName, this.distinguishedName);
                if (otherDomainGroupError.length() > 0) {
                    String otherDomainGroupErrorStr = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.err_msg_other_domain_groups_str"), new Object[]{otherDomainGroupError.toString()});
                    Hashtable hash = new Hashtable();
                    hash.put("ERROR_MESSAGE", otherDomainGroupErrorStr);
                    if (this.nativeStatusProps.get("CREATION_MESSAGE") == null) {
                        this.nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                    }
                    ((ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                    this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                    this.nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                    this.nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                    if (this.isBulkMgmt) {
                        this.nativeStatusProps.setProperty("CREATION_MESSAGE", this.nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + otherDomainGroupErrorStr);
                    }
                }
            }
            // Entries added to this list here show up in the audit that setStatusMsgForResponse
            // builds from getPropList.
            ArrayList<Hashtable> propList = this.fcNativeProperties.getPropList();
            // prevent deletion
            if (props.get("preventDeletion") != null) {
                Properties properties = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                String defaultNamingContext = properties.getProperty("DEFAULT_NAMING_CONTEXT");
                Properties grpList = new Properties();
                grpList.put("ATTRIB_LDAP_NAME", "preventDeletion");
                grpList.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.prevent_deletion"));
                grpList.put("ATTRIB_VALUE_COUNT", new Long(1));
                try {
                    // True adds the protecting entry and updates the parent container, unless the
                    // parent is the domain root. For example, "CN=Jane,OU=Sales,DC=ex,DC=com" has
                    // parent "OU=Sales,DC=ex,DC=com", which is updated; directly under
                    // "DC=ex,DC=com" it is not.
                    if (Boolean.valueOf(props.get("preventDeletion").toString())) {
                        grpList.put("ATTRIB_VALUE", "true");
                        propList.add(grpList);
                        String rootName = StrUtil.getContainerDNFromDN(distinguishedName);
                        updatePreventDeletion(distinguishedName, "add");
                        if (!rootName.equalsIgnoreCase(defaultNamingContext)) {
                            updateParent(rootName);
                        }
                    } else {
                        grpList.put("ATTRIB_VALUE", "false");
                        propList.add(grpList);
                        updatePreventDeletion(distinguishedName, "delete");
                    }
                } catch (LocalizedException le2) {
                    le2.printStackTrace();
                    Hashtable hash = new Hashtable();
                    String statusMsg = MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_objects.statmsg.error_modifying_preventDeletion"), new Object[]{rb.getString("admp.mgmt.fc_layout_common.text_contact"), le2.getMessage(rb)});
                    hash.put("ERROR_MESSAGE", statusMsg);
                    if (this.isBulkMgmt != true) {
                        if (this.nativeStatusProps.get("CREATION_MESSAGE") == null) {
                            this.nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                        }
                        ((ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                    } else {
                        this.nativeStatusProps.setProperty("CREATION_MESSAGE", this.nativeStatusProps.getProperty("CREATION_MESSAGE", "") + " " + (String) hash.get("ERROR_MESSAGE"));
                    }
                    this.nativeStatusProps.setProperty("STATUS_MESSAGE", "");
                    this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                    this.nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                    this.nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    String err = e2.getMessage();
                    // A non-empty exception message is used as a resource key for the localized
                    // text.
                    if ((err != null) && (!err.equalsIgnoreCase(""))) {
                        err = rb.getString(err);
                    }
                    Hashtable hash = new Hashtable();
                    String statusMsg = MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_objects.statmsg.error_modifying_preventDeletion"), new Object[]{rb.getString("admp.mgmt.fc_layout_common.text_contact"), err});
                    hash.put("ERROR_MESSAGE", statusMsg);
                    if (this.isBulkMgmt != true) {
                        if (this.nativeStatusProps.get("CREATION_MESSAGE") == null) {
                            this.nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                        }
                        ((ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                    } else {
                        this.nativeStatusProps.setProperty("CREATION_MESSAGE", this.nativeStatusProps.getProperty("CREATION_MESSAGE", "") + " " + (String) hash.get("ERROR_MESSAGE"));
                    }
                    this.nativeStatusProps.setProperty("STATUS_MESSAGE", "");
                    this.nativeStatusProps.setProperty("CREATION_STATUS", "SEVERE");
                    this.nativeStatusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                    this.nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                    return;
                }
            }
            // custom script
            Properties customScriptProps = (Properties) props.get("customScriptDetails");
            if (customScriptProps != null) {
                // IGNORE_WARNING must be present as a Boolean, or unboxing throws into the outer
                // catch.
                boolean ignoreWarning = (Boolean) customScriptProps.get("IGNORE_WARNING");
                // The script runs after a SUCCESS, or after a WARNING when warnings are ignored,
                // judged by the status captured after the main write.
                if (CREATION_STATUS.equalsIgnoreCase("SUCCESS") || (ignoreWarning && CREATION_STATUS.equalsIgnoreCase("WARNING"))) {
                    customScriptProps.put("OBJECT_NAME", this.fullName);
                    this.customScriptResult = customScriptExecution(customScriptProps);
                }
            }
            // for changing the Name of the Contact
            if ((props.getProperty("userName") != null) && (!props.getProperty("userName").equals("")) && !(nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("severe"))) {
                mgmtLog.log(Level.INFO, "Modifying Name Attribute :" + props.getProperty("userName") + " for the Contact : " + this.distinguishedName);
                try {
                    // Uses the DN after any move, so the rename applies to the contact at its new
                    // location.
                    ADHandlerForMgmt.modifyUserFullName(this.domainName, this.loginId, this.distinguishedName, props.getProperty("userName"), null);
                } catch (LocalizedException le) {
                    le.printStackTrace();
                    setNativeStatusProps(MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_contacts.statmsg.error_modifying_fullname"), new Object[]{le.getMessage(rb)}), "SEVERE", "/images/error_icon.gif", "redtxtbold");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Fields the operator was not authorized to change are reported as an extra message
            // and do not change the status.
            if (!this.getUnAuthFieldsErrorMsg().equals("")) {
                if (this.isBulkMgmt != true) {
                    Hashtable hash = new Hashtable();
                    hash.put("ERROR_MESSAGE", this.getUnAuthFieldsErrorMsg());
                    if (this.nativeStatusProps.get("CREATION_MESSAGE") == null) {
                        this.nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                    }
                    ((ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE")).add(hash);
                } else {
                    this.nativeStatusProps.setProperty("CREATION_MESSAGE", this.nativeStatusProps.getProperty("CREATION_MESSAGE") + " " + this.getUnAuthFieldsErrorMsg());
                }
            }
            mgmtLog.log(Level.INFO, " Fc Contact Modification Listener finished ");
        } catch (Exception e) {
            mgmtLog.log(Level.SEVERE, "Native Exception : " + e.getMessage());
            e.printStackTrace();
            // In bulk mode the message is stored as text; otherwise it is added to the message
            // list with a placeholder native message.
            if (this.isBulkMgmt) {
                this.nativeStatusProps.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.internal_error") + ". " + this.getUnAuthFieldsErrorMsg());
            } else {
                Hashtable exceptionHash = new Hashtable();
                exceptionHash.put("ERROR_MESSAGE", rb.getString("admp.mgmt.user_mgmt.cre_single_user.internal_error") + ". " + this.getUnAuthFieldsErrorMsg());
                exceptionHash.put("NATIVE_ERROR_MESSAGE", ".");
                if (this.nativeStatusProps.get("CREATION_MESSAGE") == null) {
                    this.nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
                }
                ((ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE")).add(exceptionHash);
            }
        }
    }

    /**
     * Appends one error entry to CREATION_MESSAGE, creating the list if needed; an empty image,
     * status or style argument leaves that property unchanged.
     */
    private void setNativeStatusProps(String message, String status, String image, String messageStyle) {
        ArrayList<Hashtable> messageList = (ArrayList<Hashtable>) this.nativeStatusProps.get("CREATION_MESSAGE");
        if (messageList == null) {
            messageList = new ArrayList();
        }
        Hashtable errorHash = new Hashtable();
        errorHash.put("ERROR_MESSAGE", message);
        messageList.add(errorHash);
        this.nativeStatusProps.put("CREATION_MESSAGE", messageList);
        if (!image.equals("")) {
            this.nativeStatusProps.setProperty("CREATION_IMAGE", image);
        }
        if (!status.equals("")) {
            this.nativeStatusProps.setProperty("CREATION_STATUS", status);
        }
        if (!messageStyle.equals("")) {
            this.nativeStatusProps.setProperty("CREATION_MESSAGE_STYLE", messageStyle);
        }
    }

    public void addAttributeToNativeProps(FcFormDataContainer modifiedFieldsContainer, FcNativeProperties fcNativeProperties, Properties ldapVsValueProps, String objectClass) throws Exception {
        // Delegates to the shared conversion with the contact-modification template category.
        getProperties(true, modifiedFieldsContainer, fcNativeProperties, ldapVsValueProps, objectClass, FcExecuteActionConstants.contactModificationTemplateCategoryId);
    }

    @Override
    public void setStatusMsgForResponse(HttpServletRequest request) {
        try {
            // Set first, so the caller still gets the status when the audit is skipped.
            request.setAttribute("statusProps", this.nativeStatusProps);
            // The audit is skipped only when no changes were flagged and every attribute, group
            // and custom list is null or empty.
            if (!isChangesFound && !((fcNativeProperties.getPropList() != null && fcNativeProperties.getPropList().size() != 0) || (fcNativeProperties.getModifyList() != null && fcNativeProperties.getModifyList().size() != 0) || (fcNativeProperties.getTsList() != null && fcNativeProperties.getTsList().size() != 0) || (fcNativeProperties.getWinNTAttributeList() != null && fcNativeProperties.getWinNTAttributeList().size() != 0) || (groupList != null && groupList.size() != 0) || (customList != null && customList.size() != 0))) {
                return;
            }
            String hostId = request.getRemoteHost();
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            // Audit action code 3011 is also the code used for delayed tasks at the end.
            Long audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, hostId, Integer.valueOf(3011), auditDataObj, this.rb, moduleUsed, requestId);
            Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, this.fullName, guid, this.domainName, auditDataObj, this.objectType);
            Hashtable audit_info = new Hashtable();
            audit_info.put("object_id", object_id);
            ArrayList<Hashtable> propList = fcNativeProperties.getPropList();
            Properties props = fcNativeProperties.getProps();
            // add added groups to audit

            ArrayList modifiedMemberOfValues = new ArrayList();

            ArrayList<String> fullGroupList = new ArrayList();
            fullGroupList.addAll(this.groupList);

            for (Enumeration e = this.otherDomainGroupList.elements(); e.hasMoreElements();) {
                ArrayList<Properties> groups = (ArrayList<Properties>) e.nextElement();
                for (Properties otherDomainGroupProps : groups) {
                    fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
                }
            }

            // Builds the memberOf audit value: a localized "added" heading with the DNs, then a
            // "removed" heading with its DNs. The removed heading starts with a break only when an
            // added section precedes it. Example: one of each gives four entries.
            if ((fullGroupList != null && !fullGroupList.isEmpty())) {
                modifiedMemberOfValues.add("<B>" + rb.getString("admp.audit.display_text.added") + "</B><br/>");
                for (String addedGroup : fullGroupList) {
                    modifiedMemberOfValues.add(addedGroup);
                }
            }
            // for modify remove groups to audit
            if ((this.toBeRemovedGroupList != null && !this.toBeRemovedGroupList.isEmpty())) {
                String removedHeading = ((modifiedMemberOfValues.isEmpty() ? "" : "<BR/>") + "<B>" + rb.getString("admp.audit.display_text.removed") + "</B><br/>");
                modifiedMemberOfValues.add(removedHeading);
                for (String removedGroup : (ArrayList<String>) this.toBeRemovedGroupList) {
                    modifiedMemberOfValues.add(removedGroup);
                }
            }
            if (!modifiedMemberOfValues.isEmpty()) {
                Properties grpList = new Properties();
                grpList.put("ATTRIB_LDAP_NAME", "memberOf");
                grpList.put("ATTRIB_VALUE_COUNT", 2L);
                grpList.put("ATTRIB_VALUE", modifiedMemberOfValues);
                propList.add(grpList);
            }
            ArrayList movedContactAudit = new ArrayList();
            // for move audit.
            if (oldDistinguishedName != null && !oldDistinguishedName.equals("")) {
                String ouname = DirectoryObjectUtil.getOUNameFromDN(oldDistinguishedName);
                String movedFrom = "<B>" + rb.getString("admp.mgmt.common.text.move_from") + "</B><br/>" + ouname;
                ouname = DirectoryObjectUtil.getOUNameFromDN(this.distinguishedName);
                String movedTo = "<br/><B>" + rb.getString("admp.mgmt.common.text.move_to") + "</B><br/>" + ouname;
                movedContactAudit.add(movedFrom);
                movedContactAudit.add(movedTo);
            }
            if (!movedContactAudit.isEmpty()) {
                Properties movedList = new Properties();
                movedList.put("ATTRIB_LDAP_NAME", "container");
                movedList.put("ATTRIB_VALUE_COUNT", 2L);
                movedList.put("ATTRIB_VALUE", movedContactAudit);
                propList.add(movedList);
            }
            if (props.get("customScriptDetails") != null) {
                Properties grpList = new Properties();
                Hashtable customscript = (Properties) props.get("customScriptDetails");
                grpList.put("ATTRIB_LDAP_NAME", "Custom Script");
                grpList.put("ATTRIB_VALUE_COUNT", 1L);
                grpList.put("ATTRIB_VALUE", (String) customscript.get("SCRIPT_COMMAND"));
                propList.add(grpList);
            }

            // Each custom attribute is shown as "name : value<br/>"; Exchange custom attributes
            // moved out on the Exchange path are not listed here.
            if (!this.customList.isEmpty()) {
                ArrayList customAttributeList = new ArrayList();
                for (Hashtable customAttribute : this.customList) {
                    String ldapVsValue = (String) customAttribute.get("ATTRIB_LDAP_NAME") + " : " + customAttribute.get("ATTRIB_VALUE").toString() + "<br/>";
                    customAttributeList.add(ldapVsValue);
                }
                Properties customAuditList = new Properties();
                customAuditList.put("ATTRIB_LDAP_NAME", "customAttributes");
                customAuditList.put("ATTRIB_VALUE_COUNT", customAttributeList.size());
                customAuditList.put("ATTRIB_VALUE", customAttributeList);
                propList.add(customAuditList);
            }
            // for changing the name of the contact.
            if (props != null && props.containsKey("userName")) {
                Properties contactName = new Properties();
                contactName.put("ATTRIB_VALUE", props.getProperty("userName"));
                contactName.put("ATTRIB_LDAP_NAME", "name");
                propList.add(contactName);
            }
            // templateId must be numeric; otherwise the exception skips the rest of the audit and
            // the notifications.
            Long tid = new Long(request.getParameter("templateId"));
            Properties propToAudit = new Properties();
            propToAudit.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"));
            propToAudit.put("ATTRIB_VALUE", FcLayoutViewHandler.getLayoutName(tid, rb));
            propList.add(propToAudit);
            String status2 = this.nativeStatusProps.getProperty("STATUS_MESSAGE");
            // A note on delayed tasks is appended when any were queued.
            if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
                status2 += rb.getString("admp.mgmt.delayed_task.audit_msg");
            }
            TechAuditAPI.getInstance().auditContactModification(this.loginId, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.mod_single_contacts"), this.fullName, this.domainName, propList, fcNativeProperties.getModifyList(), fcNativeProperties.getWinNTAttributeList(), status2, object_id, auditDataObj, this.rb);
            request.setAttribute("statusProps", this.nativeStatusProps);
            request.setAttribute("customScriptResult", this.customScriptResult);
            String statusMessage = this.nativeStatusProps.getProperty("STATUS_MESSAGE");
            if (statusMessage == null) {
                statusMessage = "";
            }
            if (this.nativeStatusProps.get("CREATION_MESSAGE") == null) {
                this.nativeStatusProps.put("CREATION_MESSAGE", new ArrayList());
            }
            ArrayList creationMsg = (ArrayList) this.nativeStatusProps.get("CREATION_MESSAGE");
            // The stored message is the status message followed by each entry: an error code when
            // it is not "0", the ERROR_MESSAGE looked up as a resource key, then any native text.
            if (creationMsg != null && !creationMsg.isEmpty()) {
                for (int i = 0; i < creationMsg.size(); i++) {
                    Hashtable creationMessage = (Hashtable) creationMsg.get(i);
                    String errorCode = (String) creationMessage.get("ERROR_CODE");
                    if (errorCode != null && !(errorCode.equalsIgnoreCase("0"))) {
                        statusMessage += rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code") + " - " + errorCode + " : ";
                    }
                    statusMessage += rb.getString((String) creationMessage.get("ERROR_MESSAGE"));
                    if (creationMessage.get("NATIVE_ERROR_MESSAGE") != null) {
                        statusMessage += creationMessage.get("NATIVE_ERROR_MESSAGE");
                    }
                }
            }
            audit_info.put("error_msg", statusMessage);
            HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, this.rb);
            CommonUtil.getPersistence().update(auditDataObj);
            addDelayedTask(object_id, 3011);
            // Cached contact data for the domain is refreshed only when the run was not SEVERE.
            if (!this.nativeStatusProps.getProperty("CREATION_STATUS").equalsIgnoreCase("SEVERE")) {
                DomainHandler.updateDomainDatas(this.domainName, this.loginId, new String[]{"CONTACT"}, false);
            }
            // To trigger the notification.
            if (!this.isBulkMgmt && this.nativeStatusProps.getProperty("CREATION_STATUS") != null && !this.nativeStatusProps.getProperty("CREATION_STATUS").equals("SEVERE")) {
                Integer userObjectId = 4;
                String manager = "";
                FcLayoutField field;
                // The manager comes from the user data field when present, otherwise from the
                // client data; its component's DN is used, or an empty string if it has none.
                if (userData.get(FcExecuteActionConstants.CONTACT_MODIFICATION_MANAGER_FIELD_ID) != null) {
                    field = userData.get(FcExecuteActionConstants.CONTACT_MODIFICATION_MANAGER_FIELD_ID);
                } else {
                    field = this.fromClientData.get(FcExecuteActionConstants.CONTACT_MODIFICATION_MANAGER_FIELD_ID);
                }
                if (field != null) {
                    FcManager fcManager = (FcManager) field.getIComponent();
                    manager = fcManager.getDn() != null ? fcManager.getDn() : "";
                }
                this.viewId = -1L;
                String ouName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
                ArrayList<String> objectOUList = new ArrayList<String>();
                objectOUList.add(ouName);
                triggerNotifiation(audit_id, object_id, this.fullName, manager, null, userObjectId, ReportsUtil.SINGLE_CONTACT_MODIFICATION_REPORT_ID, this.domainName, this.rb, objectOUList);
                triggerCustomAction(object_id, this.fullName, manager, null, userObjectId, ReportsUtil.SINGLE_CONTACT_MODIFICATION_REPORT_ID, this.domainName, this.rb, objectOUList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public boolean isAuthorizedObject() {
        boolean isAuthorizedObject = false;
        if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && !this.isWorkFlowMode) {
            return HelpdeskUtil.isAuthorizedObject(distinguishedName, domainName, DelegationUtil.MODIFY_SINGLE_CONTACT_ACTION_ID, authObject, false);
        }
        if (authorizedOUList != null && authorizedOUList.size() != 0 && distinguishedName != null) {
            for (int i = 0; i < authorizedOUList.size(); i++) {
                String dn = ((String) authorizedOUList.get(i)).toLowerCase();
                String s = distinguishedName.toLowerCase();
                if (s.endsWith(dn)) {
                    isAuthorizedObject = true;
                }
            }
        } else {
            isAuthorizedObject = true;
        }
        return isAuthorizedObject;
    }

    /**
     * A SEVERE error on the contact's own filter returns at once. Otherwise, contact errors and
     * per-group errors, with the group's name appended to the native text, give WARNING; no errors
     * gives SUCCESS.
     */
    public Properties getSingleContactErrorMessage(NativeError statusObject) {
        String statusMessage = rb.getString("admp.mgmt.common.statmsg.successfully_updated");
        String errStatusMessage = rb.getString("admp.mgmt.common.statmsg.updated_with_errors");

        Properties statusProps = new Properties();
        ArrayList<Hashtable> messageList = new ArrayList();
        ArrayList<Hashtable> errorList = new ArrayList();
        String errorSeverity = null;
        if (statusObject.getErrorMessage(this.searchString, rb) != null) {
            errorList = statusObject.getErrorList(this.searchString);
            errorSeverity = statusObject.getSeverityLevel(this.searchString);
            if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                statusProps.setProperty("CREATION_STATUS", errorSeverity);
                statusProps.put("CREATION_MESSAGE", errorList);
                statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                return statusProps;
            }

            if (!errorList.isEmpty()) {
                for (Hashtable hashtable1 : errorList) {
                    messageList.add(hashtable1);
                }
            }
        }
        // Errors for added groups are keyed by the group DN, so each DN in groupList is looked up
        // separately.
        for (Object object : this.groupList) {

            if (statusObject.getErrorMessage(object, rb) != null) {
                errorList = statusObject.getErrorList(object);

                if (!errorList.isEmpty()) {
                    for (Hashtable hashtable1 : errorList) {
                        if (hashtable1.get("NATIVE_ERROR_MESSAGE") != null) {
                            String nativeError = (String) hashtable1.get("NATIVE_ERROR_MESSAGE");
                            String groupDisplayName = StrUtil.getNameFromDN(object.toString());
                            nativeError += " [" + groupDisplayName + "]";
                            hashtable1.put("NATIVE_ERROR_MESSAGE", nativeError);
                        }
                        messageList.add(hashtable1);
                    }
                }
            }
        }
        if (messageList.size() > 0) {
            statusProps.setProperty("CREATION_STATUS", "WARNING");
            statusProps.setProperty("STATUS_MESSAGE", errStatusMessage);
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

    @Override
    public void setIsCreationSuccess() {
        if (nativeStatusProps != null) {
            String creationStatus = nativeStatusProps.getProperty("CREATION_STATUS");
            if (!creationStatus.equalsIgnoreCase("SEVERE")) {
                setIsCreationSuccess(true);
            }
        } else {
            setIsCreationSuccess(false);
        }
    }
}
