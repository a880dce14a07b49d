/*
 * Applies group changes read from CSV rows to the directory, one row per call, reusing the
 * user-import listener it extends. modifyObject builds an LDAP filter from the row's match
 * attributes. It looks the group up when the DN is unknown, removals are requested or OU-based
 * delegation is on, then checks that the login may modify that group and each chosen attribute. It
 * then writes plain attributes, custom attributes, removals, cross-domain and cross-forest
 * memberships, deletion protection, rename, manager rights and OU moves in turn, folding each
 * outcome into one status Properties that is audited and added as a result row. The
 * groupDistingushedName field carries the looked-up DN into removeUnAuthorizedProps, so the lookup
 * has to run before that check.
 */
package com.adventnet.sym.adsm.common.webclient.csv;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.GroupUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Group variant of CSVUserListener: it supplies the group handler, group search filter and group
 * messages, and overrides modifyObject with the group-specific write, status and audit sequence.
 */
public class CSVGroupListener extends CSVUserListener {

    /**
     * DN of the group found by the lookup in modifyObject. removeUnAuthorizedProps uses OU-based
     * checks only while it is non-blank. It is assigned only from a lookup result, so a row that
     * needs no lookup leaves the value from the last lookup in place.
     */
    protected String groupDistingushedName = "";

    /**
     * Passes every argument to CSVUserListener unchanged; nothing group-specific is set here
     * beyond the field's empty default.
     */
    public CSVGroupListener(Long loginId, Long[] selectedLdapAttributeIds, Hashtable domainVsIds, ArrayList userCreationGroupList) {
        super(loginId, selectedLdapAttributeIds, domainVsIds, userCreationGroupList);
    }

    /**
     * Supplies the shared GroupUserHandler, so handler-driven steps, including the
     * attribute-detail lookup in modifyObject, use group attribute definitions.
     */
    public AddUserHandler returnHandler() {
        GroupUserHandler handler = GroupUserHandler.getInstance();
        return handler;
    }

    /**
     * Returns two parallel rows: row 0 holds keys and row 1 the texts at the same index. For
     * example, "query.string" at index 1 pairs with the group LDAP filter at index 1. A new key
     * needs its text at the same position.
     */
    protected String[][] getMessages() {
        String[] messageKeys = new String[]{"heading", "query.string", "message.body", "message.match.criteria", "message.error_occured", "error.no.object", "link.sample"};
        String[] messages = new String[]{rb.getString("client.csv.CSVGroupListener.modify_groups_using_CSV"), "(&(objectClass=Group)(objectCategory=group))", rb.getString("client.csv.CSVGroupListener.you_can_modify_groups_by_importing_data_from_csv_files"), rb.getString("client.csv.CSVGroupListener.match_criteria_for_groups_in_AD"), rb.getString("client.csv.CSVGroupListener.show_the_error_occured_groups_only"), rb.getString("client.csv.CSVGroupListener.please_select_the_group"), "help/csv-import-management/active-directory-modify-groups.html"};
        String[][] mess = new String[][]{messageKeys, messages};
        return mess;
    }

    /**
     * Updates domain data for the Group object type only, for the current domain and login.
     */
    protected void performADSync() {
    	DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"Group"}, false);
    }

    /**
     * Finds the group matching searchString and returns the found attribute Properties, or null on
     * error. The search is split over each delegated OU only when OU-based delegation is on, the
     * action id is non-zero, and that action's group include and exclude OU lists are both empty.
     * It stops at the first OU with a hit. In every other case one search runs from
     * defaultNamingContext. Exceptions are printed and the result held at that moment is returned.
     */
    protected ArrayList getObjectProps(Properties domainDetails, String defaultNamingContext, ArrayList userAttributeList, String searchString, Long actionId) {
        ArrayList userPropList = null;
        try {
            HashMap ouAndExcludeMap = null;
            // A null actionId means the caller gave no fixed action, so the action tied to the
            // current report is used.
            if (actionId == null) {
                actionId = ClientUtil.getActionId(super.reportId);
            }
            ArrayList finalDelegatedOU = new ArrayList<>();
            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                if (actionId != 0L) {
                    Hashtable gtOUToBeDetails = HelpdeskUtil.getIncludeExcludeGroupOUMap(super.loginId, domainName, actionId, Boolean.valueOf(true), super.authObject);
                    ArrayList groupincludeList = (ArrayList) gtOUToBeDetails.get("INCLUDED_GROUPOU");
                    ArrayList groupExcludeList = (ArrayList) gtOUToBeDetails.get("EXCLUDED_GROUPOU");
                    // Only when no group OU include or exclude lists exist does the search use the
                    // OU delegation map. Its keys are delegated OU DNs and its values the Boolean
                    // exclude-child flags read below.
                    if (groupincludeList.isEmpty() && groupExcludeList.isEmpty()) {
						// get the delegated OU for the action id
                        ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
                        if (ouAndExcludeMap != null) {
                            finalDelegatedOU = new ArrayList<>(ouAndExcludeMap.keySet());
                        }
                    }
                }
            }
            // An absent or empty map leads to the single whole-context search in the else branch.
            if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
                super.setReturnData(true);
                for (int i = 0; i < finalDelegatedOU.size(); i++) {
                    String delegatedOUDN = (String) finalDelegatedOU.get(i);
                    if (ouAndExcludeMap != null) {
                        // This listener is handed to GetObjectsWithListener, so its exclude-child
                        // flag is set to the current OU's value before each call.
                        super.setIsExcludeChildOU((Boolean) ouAndExcludeMap.get(delegatedOUDN));
                        // Example: with delegated OUs A and B, a match in A returns at once and B
                        // is never searched. If A yields nothing, B is searched. If neither
                        // matches, the last null or empty result is returned.
                        userPropList = ADHandler.GetObjectsWithListener(domainDetails, delegatedOUDN, userAttributeList, searchString, this);
                        if (userPropList != null && userPropList.size() > 0) {
                            return userPropList;
                        }
                    }
                }
            } else {
                // Without the delegated OU map the search covers the whole naming context and no
                // listener is used.
                userPropList = ADHandler.getObjectsWithOutListener(domainDetails, defaultNamingContext, userAttributeList, searchString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userPropList;
    }

    /**
     * Filters propList in place against validSelected, the attributes chosen for update. Unchosen
     * entries are removed. Each chosen entry with a MODIFY_ID must pass authorization, or an
     * Exception naming the attribute is thrown at the first failure. Nothing happens when
     * validSelected is null.
     */
    public void removeUnAuthorizedProps(ArrayList propList) throws Exception {
        if (validSelected != null) {
            // Copied into a list so contains can be used for the membership test.
            ArrayList<String> selectedProps = new ArrayList<>();
            for (String string : validSelected) {
                selectedProps.add(string);
            }
            for (int i = 0; i < propList.size(); i++) {
                Hashtable hash = (Hashtable) propList.get(i);
                String ldapName = (String) hash.get("ATTRIB_LDAP_NAME");
                if (selectedProps.contains(ldapName)) {
                    Long actionId = (Long) hash.get("MODIFY_ID");
                    boolean isAuthorized = false;
                    // Entries without a MODIFY_ID are kept without any check.
                    if (mode != "admp.common.text.workflow" && actionId != null) {
                        // The OU-based check needs the group's DN. It is used only when
                        // groupDistingushedName is non-blank and OU-based delegation is on.
                        // Otherwise the action id is checked against the login's per-domain action
                        // ids.
                        if (groupDistingushedName != null && !groupDistingushedName.trim().equals("") && Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                            HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
                            Hashtable gtOUToBeDetails = HelpdeskUtil.getIncludeExcludeGroupOUMap(super.loginId, domainName, actionId, Boolean.valueOf(true), super.authObject);
                            ArrayList groupincludeList = (ArrayList) gtOUToBeDetails.get("INCLUDED_GROUPOU");
                            ArrayList groupExcludeList = (ArrayList) gtOUToBeDetails.get("EXCLUDED_GROUPOU");
                            if (HelpdeskUtil.isAuthorizedGroup(groupincludeList, groupExcludeList, ouAndExcludeMapForAction, loginId, this.groupDistingushedName)) {
                                isAuthorized = true;
                            }
                        } else {
                            isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, actionId);
                        }
                        if (!isAuthorized) {
                            // modifyObject holds this exception and reports its text later as the
                            // row's error.
                            throw new Exception(rb.getString("client.csv.CSVUserListener.the_attribute") + " " + ldapName + " " + rb.getString("client.csv.CSVUserListener.is_not_authorized_for_this_user") + " " + rb.getString("admp.mgmt.fc_layout.component_text.or") + " " + rb.getString("admp.common.text.not_found"));
                        }
                    }
                } else {
                    mgmtLog.log(Level.INFO, "Unchecked Attribute in proplist : " + ldapName);
                    // Removing at i and stepping i back keeps the next entry from being skipped.
                    // Example: removing entry 2 of 5 moves old entry 3 into index 2, which the
                    // next pass reads.
                    propList.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Processes one CSV row. hashtable carries USER_INDEX and USER_VALUES, and
     * customAttributesList maps each row index to its custom attribute values. Failures inside the
     * write steps become CREATION_STATUS and CREATION_MESSAGE in a status Properties that is added
     * as a row. audit_info receives the object id, name, OU, error text and send_notification
     * flag.
     */
    protected void modifyObject(String defaultNamingContext, Hashtable hashtable, Hashtable customAttributesList, boolean isLicenseExceeded, Hashtable audit_info, DataObject auditDataObj, Long requestMode) throws Exception {
        Long userIndex = (Long) hashtable.get("USER_INDEX");
        // Row entries are Hashtables read below through ATTRIB_LDAP_NAME, ATTRIB_VALUE,
        // RELATIONAL_TYPE and DATA_HANDLER_TYPE.
        ArrayList<Hashtable> valuesList = (ArrayList) hashtable.get("USER_VALUES");
        ArrayList<Hashtable> propList = new ArrayList();
        ArrayList<Hashtable> customList = new ArrayList();
        ArrayList<Hashtable> modifyList = new ArrayList();
        ArrayList<Hashtable> tsList = new ArrayList();
        ArrayList<Hashtable> winNTAttributeList = new ArrayList();
        ArrayList<String> groupList = new ArrayList();
        ArrayList<String> crossForestMembersList = new ArrayList();
        Properties props = new Properties();
        Properties removeProps = new Properties();
        // Set true only by steps that succeed; returned in audit_info as send_notification.
        boolean isSendNotification = false;
        // Opening of an AND filter; the closing parenthesis is appended after the loop.
        String searchString = "(&(objectClass=Group)(objectCategory=Group)";
        // Each row value whose LDAP name is in validSelectedValues and whose RELATIONAL_TYPE is
        // not 1 adds one equality clause. Example: sAMAccountName Sales gives
        // (&(objectClass=Group)(objectCategory=Group)(sAMAccountName=Sales)) once closed.
        for (int i = 0; i < valuesList.size(); i++) {
            Hashtable prop = valuesList.get(i);
            if (this.validSelectedValues != null) {
                for (int k = 0; k < validSelectedValues.length; k++) {
                    String attributeName = (String) prop.get("ATTRIB_LDAP_NAME");
                    String index = validSelectedValues[k];
                    if (attributeName.equals(index)) {
                        Object attributeObjVal = prop.get("ATTRIB_VALUE");
                        int relationalType = (Integer) prop.get("RELATIONAL_TYPE");
                        String attributeValue = "";
                        // RELATIONAL_TYPE 1 is the value the custom attribute branch below treats
                        // as multi-valued; such entries add no clause.
                        if (relationalType != 1) {
                            attributeValue = (String) attributeObjVal;
                            Long dataType = (Long) prop.get("DATA_HANDLER_TYPE");
                            // Values of DATA_HANDLER_TYPE 6 are put into the filter in upper case.
                            if (dataType == 6L) {
                                attributeValue = attributeValue.toUpperCase();
                            }
                            // objectGUID goes through convertGuidToHexDecimal instead of escaping;
                            // every other value passes through CommonUtil.escapeSpecialCharacters
                            // before entering the filter.
                            if (attributeName.equalsIgnoreCase("objectGUID")) {
                                attributeValue = convertGuidToHexDecimal(attributeValue);
                            } else {
                                attributeValue = CommonUtil.escapeSpecialCharacters(attributeValue);
                            }
                            searchString = searchString + "(" + attributeName + "=" + attributeValue + ")";
                        }
                    }
                }
            } else {
                // Without a selected-value list the key clause is appended once per row value.
                // Repeated identical clauses inside the AND match the same groups as one.
                searchString = searchString + "(" + this.keyLdapName + "=" + this.keyLdapValue + ")";
            }
        }
        searchString = searchString + ")";
        mgmtLog.log(Level.INFO, "SearchString in the Group Updation : " + searchString);
        String objectName = "";
        String objectOUName = "";
        // Name and DN come from the row values when given; either may be empty here and is then
        // filled by the lookup below.
        objectName = super.getObjectName(valuesList);
        String samAccountName = "";
        String DN = super.getObjectDN(valuesList);
        String fullName = "";
        // Still empty when adCallNeeded is computed; it gets a value only from the row properties
        // or the looked-up group.
        String managedBy = "";
        // Custom values for this row keyed by attribute name; null when the row has none.
        Hashtable nameVsValues = (Hashtable) customAttributesList.get(userIndex);
        mgmtLog.log(Level.INFO, "Bulk Group modification Custom Attributes : " + customAttributesList);
        if (nameVsValues != null) {
            Enumeration e = nameVsValues.keys();
            while (e.hasMoreElements()) {
                String attributeName = (String) e.nextElement();
                ArrayList values = (ArrayList) nameVsValues.get(attributeName);
                // The two remove options go into removeProps instead of being written as
                // attributes. splitMultiValues turns the cell values into lists, and a value of
                // "true" is later read as clear all (see isRemoveAllGroups and the audit entries).
                if (attributeName.equalsIgnoreCase("removeMemberOf")) {
                    removeProps.put("removeMemberOf", super.splitMultiValues(values));
                } else if (attributeName.equalsIgnoreCase("removeProxyAddresses")) {
                    removeProps.put("removeProxyAddresses", super.splitMultiValues(values));
                } else {
                    // Empty cells are skipped unless isClearEmptyValue is set. A null list is not
                    // skipped and falls to the empty-value case below.
                    if (!isClearEmptyValue && values != null && values.size() == 0) {
                        continue;
                    }
                    Hashtable customTable = new Hashtable();
                    // Defaults set before the attribute details are known; the count is raised
                    // below for multi-value input.
                    customTable.put("DATA_HANDLER_TYPE", 3L);
                    customTable.put("ATTRIB_VALUE_COUNT", 1L);
                    boolean isMultiValue = false;
                    // The handler's attribute map gives the stored LDAP name and, through
                    // RELATIONAL_TYPE 1, whether the attribute is multi-valued. An attribute not
                    // in the map keeps the CSV name and counts as single-valued.
                    Hashtable attribDetails = returnHandler().getAttributeDetailsFromMap("ATTRIB_LDAP_NAME", attributeName);
                    if (attribDetails != null) {
                        if (attribDetails.get("ATTRIB_LDAP_NAME") != null) {
                            attributeName = (String) attribDetails.get("ATTRIB_LDAP_NAME");
                        }
                        if (attribDetails.get("RELATIONAL_TYPE") != null) {
                            isMultiValue = ((Integer) attribDetails.get("RELATIONAL_TYPE")).compareTo(1) == 0;
                        }
                    }
                    customTable.put("ATTRIB_LDAP_NAME", attributeName);
                    // DW_CONTROL_CODE is 3 only for append mode on a multi-valued attribute and 2
                    // otherwise. It is replaced by 1 below when the value is empty.
                    if (isAppendMultiValue && isMultiValue) {
                        customTable.put("DW_CONTROL_CODE", 3L);
                    } else {
                        customTable.put("DW_CONTROL_CODE", 2L);
                    }
                    // Example: values " a" and "b " become ["a", "b"] with ATTRIB_VALUE_COUNT 2. A
                    // single value is stored as is, untrimmed, and no values give an empty string.
                    if (values != null && values.size() > 1) {
                        ArrayList<String> list = new ArrayList();
                        for (Object string : values) {
                            list.add(string.toString().trim());
                        }
                        customTable.put("ATTRIB_VALUE", list);
                        customTable.put("ATTRIB_VALUE_COUNT", new Long(list.size()));
                    } else if (values != null && values.size() == 1) {
                        customTable.put("ATTRIB_VALUE", values.get(0));
                    } else {
                        customTable.put("ATTRIB_VALUE", "");
                        customTable.put("DW_CONTROL_CODE", 1L);
                    }
                    customList.add(customTable);
                }
            }
        }
        // Set when the remove-member-of option asks to clear all groups; memberOf is then also
        // fetched.
        boolean isRemoveAllGroups = false;
        ArrayList userAttributeList = new ArrayList();
        // Cleared per row; only a successful lookup below sets it again.
        ouDN = null;
        Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
        boolean adCallNeeded = false;
        // A lookup is needed when the row gave no DN, asks to remove memberships or proxy
        // addresses, or selects managerCanUpdateMembers. managedBy is always empty at this point,
        // so that last clause rests on checkSelected alone.
        if (DN.equals("") || (removeProps.containsKey("removeMemberOf") || (removeProps.containsKey("removeProxyAddresses") || (managedBy.equals("") && checkSelected("managerCanUpdateMembers"))))) {
            adCallNeeded = true;
        }
        // With no lookup needed and no OU delegation, the row's DN is used directly and the name
        // is derived from it when missing.
        if (!adCallNeeded && !isOUDelegation) {
            if (objectName.equals("")) {
                objectName = StrUtil.getNameFromDN(DN);
            }
        } else {
            // DN, account name, manager and name are always fetched; proxyAddresses and memberOf
            // are fetched only when a remove option needs the current values.
            userAttributeList.add("distinguishedName");
            userAttributeList.add("sAMAccountName");
            userAttributeList.add("managedBy");
            userAttributeList.add("name");
            if (removeProps.containsKey("removeProxyAddresses")) {
                userAttributeList.add("proxyAddresses");
            }
            if (removeProps.containsKey("removeMemberOf")) {
                ArrayList removeMemberOfList = (ArrayList) removeProps.get("removeMemberOf");
                if (removeMemberOfList.size() > 0) {
                    String value = (String) removeMemberOfList.get(0);
                    if (value.equalsIgnoreCase("true")) {
                        isRemoveAllGroups = true;
                        userAttributeList.add("memberOf");
                    }
                }
            }
            // Connection details for the current domain and login, passed on to the search.
            Properties domainDetails = ADHandler.getDomainDetails(domainName, loginId);
            Long actionId = null;
            // requestMode 1 selects the automation action id for the delegated search. Otherwise
            // getObjectProps falls back to the report's action.
            if (requestMode == 1L) {
                actionId = AutomationConstants.MGMT_AUTOMATION_ACTION_ID;
            }
            // userAttributeList is replaced by the search result, a list of Properties of which
            // only the first is used.
            userAttributeList = getObjectProps(domainDetails, defaultNamingContext, userAttributeList, searchString, actionId);
            if (userAttributeList != null && userAttributeList.size() > 0) {
                Properties dnProp = (Properties) userAttributeList.get(0);
                DN = StrUtil.getString(dnProp, "distinguishedName");
                // Stored before removeUnAuthorizedProps runs, because that check reads this field
                // to choose OU-based authorization.
                this.groupDistingushedName = StrUtil.getString(dnProp, "distinguishedName");
                ouDN = StrUtil.getContainerDNFromDN(DN);
                objectName = StrUtil.getString(dnProp, "name");
                if (removeProps.containsKey("removeProxyAddresses")) {
                    // checkAndRemovePrimaryProxyAddr receives the group's current attributes
                    // together with the requested removals.
                    checkAndRemovePrimaryProxyAddr(removeProps, dnProp);
                }
            }
        }
        // The GUID is recorded before any write, so even rows that fail later carry it. A null
        // GUID is stored as an empty string.
        String groupGUID = GroupHandler.getGUID(DN);
        audit_info.put("object_guid", groupGUID != null ? groupGUID : "");
        Exception unAuthorizedException = null;
        // An authorization failure is held instead of thrown so the audit details below are filled
        // first. It is rethrown inside the write try block, which turns the row into a SEVERE
        // result.
        try {
            removeUnAuthorizedProps(valuesList);
        } catch (Exception ue) {
            unAuthorizedException = ue;
        }
        // Seeds the DN for getProperties. A distinguishedName left in props afterwards is taken as
        // the DN.
        props.put("distinguishedName", DN);
        // getProperties fills the empty lists passed in and props from the row values for a Group
        // object. props is then read for the keys used below: userName, managedBy, removeMemberOf,
        // preventDeletion, managerCanUpdateMembers and OUName.
        super.getProperties("modify", valuesList, propList, modifyList, tsList, winNTAttributeList, groupList, crossForestMembersList, props, "Group");
        if (props.get("distinguishedName") != null) {
            DN = props.getProperty("distinguishedName");
        }
        boolean removeMemberOf = false;
        // removeMemberOf is true only for the exact string "true".
        if (props.get("removeMemberOf") != null && props.getProperty("removeMemberOf").equals("true")) {
            removeMemberOf = true;
        }
        String userName = "";
        if (props.get("userName") != null) {
            userName = props.getProperty("userName");
        }
        if (props.get("managedBy") != null) {
            managedBy = props.getProperty("managedBy");
        }
        mgmtLog.log(Level.FINE, "replacing.... " + userName);
        // userName is the value later used for the name attribute. It is escaped with
        // UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS before the rename and the audit.
        userName = CommonUtil.escapeString(userName, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
        mgmtLog.log(Level.FINE, "replaced userName " + userName);
        Hashtable logProps = new Hashtable();
        logProps.put("domainName", domainName);
        logProps.put("userName", userName);
        logProps.put("propList", propList);
        logProps.put("modifyList", modifyList);
        logProps.put("winNTAttributeList", winNTAttributeList);
        logProps.put("groupList", groupList);
        logProps.put("crossForestMembersList", crossForestMembersList);
        // Fills the audit object details before any write, giving the object_id later passed to
        // the audit call and to addDelayedTask.
        Long object_id = HDTAuditUtil.fillAuditObjDetails((Long) audit_info.get("audit_id"), objectName, groupGUID, domainName, auditDataObj, objType);
        audit_info.put("object_id", object_id);
        audit_info.put("objectName", objectName);
        // The manager is put into audit_info only when props holds a manager entry; the value
        // recorded is managedBy.
        if (props.get("manager") != null) {
            audit_info.put("manager", managedBy);
        }
        Properties prop = new Properties();
        // Rows over the licence limit take the else branch and only get a WARNING row, with no
        // directory change.
        if (!isLicenseExceeded) {
            try {
                if (unAuthorizedException != null) {
                    throw unAuthorizedException;
                }
                String CREATION_STATUS = "SUCCESS";
                // When a lookup ran, an empty result fails the row with the
                // object-not-found-or-denied message and no write happens.
                if (adCallNeeded || isOUDelegation) {
                    if (userAttributeList != null && userAttributeList.size() > 0) {
                        Properties dnProp = (Properties) userAttributeList.get(0);
                        DN = StrUtil.getString(dnProp, "distinguishedName");
                        samAccountName = StrUtil.getString(dnProp, "sAMAccountName");
                        fullName = StrUtil.getString(dnProp, "name");
                        // Action id handed to removeUnAuthorizedGroups when all groups are to be
                        // cleared.
                        Long actionId = 1099L;
                        if (removeProps.containsKey("removeMemberOf") && isRemoveAllGroups) {
                            removeUnAuthorizedGroups(removeProps, dnProp, loginId, domainName, actionId);
                        }
                        // The manager DN is taken from the first entry of the looked-up managedBy
                        // value, but only when the row gave none.
                        if (dnProp.get("managedBy") != null) {
                            ArrayList managedByProps = (ArrayList) dnProp.get("managedBy");
                            Properties managedByProp = (Properties) managedByProps.get(0);
                            if (managedBy.equals("")) {
                                managedBy = (String) managedByProp.get("distinguishedName");
                            }
                        }
                    } else {
                        prop.setProperty("CREATION_STATUS", "SEVERE");
                        prop.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.common.statmsg.object_not_exist_access_denied"));
                        prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                        prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                        CREATION_STATUS = prop.getProperty("CREATION_STATUS");
                    }
                }
                // From here on the local CREATION_STATUS decides which steps still run.
                if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                    Boolean isAuthorized;
                    // With OU-based delegation, the DN is tested against the delegated OUs and
                    // group include and exclude lists for the action in modifyGroupActionId.
                    // Otherwise isAuthorizedGroup checks the DN against userCreationGroupList.
                    if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                        Long modifyGroupActionId = 1057L;
                        HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, modifyGroupActionId, authObject);
                        Hashtable gtOUToBeDetails = HelpdeskUtil.getIncludeExcludeGroupOUMap(super.authObject.getLoginId(), domainName, modifyGroupActionId, Boolean.valueOf(true), super.authObject);
                        ArrayList groupIncludeList = (ArrayList) gtOUToBeDetails.get("INCLUDED_GROUPOU");
                        ArrayList groupExcludeList = (ArrayList) gtOUToBeDetails.get("EXCLUDED_GROUPOU");
                        isAuthorized = HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMapForAction, super.authObject.getLoginId(), DN);
                    } else {
                        isAuthorized = isAuthorizedGroup(DN);
                    }
                    if (!isAuthorized) {
                        prop.setProperty("CREATION_STATUS", "SEVERE");
                        prop.setProperty("CREATION_MESSAGE", rb.getString("groupmanagement.messages.not_authorized_group"));
                        prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                        prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                        CREATION_STATUS = prop.getProperty("CREATION_STATUS");
                    } else {
                        // Custom attributes pass the same attribute filter as row values. An
                        // unauthorized one throws and the outer catch makes the row SEVERE.
                        removeUnAuthorizedProps(customList);
                        checkRemovePropsSelected(removeProps);
                        // HasRemoveProps is added only when removals are the row's sole change.
                        if (propList.size() == 0 && groupList.size() == 0 && !removeMemberOf && (removeProps != null && !removeProps.isEmpty())) {
                            removeProps.put("HasRemoveProps", true);
                        }
                        // Carries the removeMemberOf setting into removeProps before
                        // processRemoveProps reads it.
                        if(removeMemberOf){
                            removeProps.put("isClearIfEmpty", removeMemberOf);
                        }
                        processRemoveProps(removeProps);
                        // A true result from processDelayedTasks makes the write block below run
                        // even with nothing else to change.
                        boolean hasDelayedTask = processDelayedTasks(groupList, removeProps, DN, samAccountName, requestId, reportId);
                        // && binds tighter than ||, so hasDelayedTask alone is enough to enter.
                        // CREATION_STATUS cannot be SEVERE here, since this branch runs only after
                        // authorization passed.
                        if (!CREATION_STATUS.equalsIgnoreCase("SEVERE") && (propList.size() > 0 || groupList.size() > 0 || customList.size() > 0 || removeMemberOf || removeProps.size() > 0) || hasDelayedTask) {
                            mgmtLog.log(Level.INFO, "propList after authorize check " + propList);
                            logProps.put("customList", customList);
                            Hashtable propHash = new Hashtable();
                            // Only the first attribute entry is examined for
                            // msExchRequireAuthToSendTo. That attribute is set through
                            // ADHandler.setExchangeAttribute. A non-empty return is used as a
                            // message key for a SEVERE result, and the rest of propList is written
                            // afterwards.
                            if (propList.size() != 0) {
                                propHash = propList.get(0);
                            }
                            if (propHash.size() != 0 && ((String) propHash.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("msExchRequireAuthToSendTo")) {
                                String requireSenderAuthn = (String) propHash.get("ATTRIB_VALUE");
                                Properties exchangeServerDetails = ExchangeUtil.getExchangeServerDetailsForAdminGroup(this.domainName, null, this.loginId);
                                mgmtLog.log(Level.INFO, "Starts modifying the RequireSenderAuthentication For Group");
                                String requireSenderAuthentication = ADHandler.setExchangeAttribute(this.domainName, this.loginId.longValue(), DN, "group", requireSenderAuthn, exchangeServerDetails, "msExchRequireAuthToSendTo");
                                mgmtLog.log(Level.INFO, "Finished modifying the RequireSenderAuthentication for Group");
                                if (requireSenderAuthentication.trim().length() > 0) {
                                    prop.setProperty("CREATION_STATUS", "SEVERE");
                                    prop.setProperty("CREATION_MESSAGE", rb.getString(requireSenderAuthentication));
                                    prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                                    prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                                } else {
                                    prop.setProperty("CREATION_STATUS", "SUCCESS");
                                    prop.setProperty("CREATION_MESSAGE", rb.getString("client.csv.CSVGroupListener.sucessfully_updated_the_group"));
                                    prop.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
                                }
                                CREATION_STATUS = prop.getProperty("CREATION_STATUS");
                                // Copy without the first entry so the attribute already set is not
                                // written again. The write runs only if the first step was not
                                // SEVERE and something remains.
                                ArrayList<Hashtable> otherPropList = new ArrayList<>(propList);
                                otherPropList.remove(0);
                                if (!CREATION_STATUS.equalsIgnoreCase("SEVERE") && (!otherPropList.isEmpty() || !groupList.isEmpty() || !removeProps.isEmpty())) {
                                    // Remaining attributes, group additions and removals go in one
                                    // call, and its status replaces the one from the first step.
                                    NativeError error = ADHandler.searchAndModifyGroup(domainName, loginId, defaultNamingContext, searchString, StrUtil.getContainerDNFromDN(DN), otherPropList, groupList, removeProps);
                                    prop = this.getBulkgroupErrorMessage(domainName, searchString, groupList, error, userName, DN);
                                    CREATION_STATUS = prop.getProperty("CREATION_STATUS");
                                }
                            } else {
                                // All attributes, group additions and removals go in one
                                // searchAndModifyGroup call that locates the group by searchString
                                // under its container. getBulkgroupErrorMessage turns the
                                // NativeError into the row status.
                                NativeError error = ADHandler.searchAndModifyGroup(domainName, loginId, defaultNamingContext, searchString, StrUtil.getContainerDNFromDN(DN), propList, groupList, removeProps);
                                prop = this.getBulkgroupErrorMessage(domainName, searchString, groupList, error, userName, DN);
                                CREATION_STATUS = prop.getProperty("CREATION_STATUS");
                            }
                            if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                                isSendNotification = true;
                                // Custom attributes are written in a second call only after the
                                // main write is not SEVERE. When they are the only change, the
                                // generic success text is removed first, so the custom error text
                                // or the default success message is shown.
                                if (!customList.isEmpty()) {
                                    if(propList.isEmpty() && groupList.isEmpty() && removeProps.isEmpty()){
                                        prop.remove("CREATION_MESSAGE");
                                    }
                                    // An empty group list is passed, so this call writes custom
                                    // attributes only.
                                    NativeError customError = ADHandler.searchAndModifyGroup(domainName, loginId, defaultNamingContext, searchString, StrUtil.getContainerDNFromDN(DN), customList, new ArrayList(), false);
                                    // setBulkUserCustomAttributesError folds any custom attribute
                                    // error into prop.
                                    AddUserErrorHandler.setBulkUserCustomAttributesError(rb, prop, customError, searchString);
                                    if (prop.getProperty("CREATION_MESSAGE") == null || (prop.getProperty("CREATION_MESSAGE")).equalsIgnoreCase("")) {
                                        prop.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
                                    }
                                }
                            }
                        }
                    }
                }
                // Cross-domain steps run only when nothing so far is SEVERE. Their errors are
                // appended to the message with a comma separator and switch to the error image,
                // but CREATION_STATUS is left unchanged, so later steps still run.
                if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                    //check whether there any other domain groups user need to remove
                    if (toBeRemovedGroups.size() > 0) {
                        // An empty string from processCrossDomainRemoveGroups means no error.
                        // Success text is then set only if no status exists yet.
                        String errorMessage = processCrossDomainRemoveGroups(DN);
                        if (!errorMessage.isEmpty()) {
                            StringBuilder message = new StringBuilder();
                            if (prop.getProperty("CREATION_MESSAGE") != null) {
                                message.append(prop.getProperty("CREATION_MESSAGE"));
                                if (message.length() > 0) {
                                    message.append(" , ");
                                }
                            }
                            message.append(MessageFormat.format(rb.getString("admp.mgmt.fc_layout.error_while_removing_group"), errorMessage));
                            prop.setProperty("CREATION_MESSAGE", message.toString());
                            prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                            prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                        } else if (!prop.containsKey("CREATION_STATUS")) {
                            prop.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
                            prop.setProperty("CREATION_STATUS", "SUCCESS");
                            prop.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
                        }
                    }
                    // Same pattern for additions to the groups in otherDomainGroups, through
                    // addToCrossDomainGroups.
                    if (otherDomainGroups.size() > 0) {
                        String errorMessage = addToCrossDomainGroups(DN);
                        if (!errorMessage.isEmpty()) {
                            StringBuilder message = new StringBuilder();
                            if (prop.getProperty("CREATION_MESSAGE") != null) {
                                message.append(prop.getProperty("CREATION_MESSAGE"));
                                if (message.length() > 0) {
                                    message.append(" , ");
                                }
                            }
                            message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.err_msg_other_domain_groups"), errorMessage));
                            prop.setProperty("CREATION_MESSAGE", message.toString());
                            prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                            prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                        } else if (!prop.containsKey("CREATION_STATUS")) {
                            prop.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
                            prop.setProperty("CREATION_STATUS", "SUCCESS");
                            prop.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
                        }
                    }
                }
                if (!CREATION_STATUS.equalsIgnoreCase("SEVERE")) {
                    mgmtLog.log(Level.INFO, "crossForestMembersList " + crossForestMembersList);
                    // Cross-forest members are added in a separate call. An error makes the row a
                    // WARNING with the error text appended; no error sets SUCCESS.
                    if (!crossForestMembersList.isEmpty()) {
                        NativeError errHandler = ADHandler.addCrossForestMembers(this.domainName, this.loginId, DN, crossForestMembersList, false);
                        String errorMsg = getCrossForestErrorMsg(errHandler, DN, rb);
                        if (errorMsg != null) {
                            prop.setProperty("CREATION_STATUS", "WARNING");
                            StringBuilder messageBuilder = new StringBuilder();
                            if (prop.getProperty("CREATION_MESSAGE") != null) {
                                messageBuilder.append(prop.getProperty("CREATION_MESSAGE"));
                            }
                            messageBuilder.append(errorMsg);
                            prop.setProperty("CREATION_MESSAGE", messageBuilder.toString());
                            prop.setProperty("CREATION_IMAGE", "/images/alert.gif");
                            prop.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
                        } else {
                            prop.setProperty("CREATION_STATUS", "SUCCESS");
                            if (prop.getProperty("CREATION_MESSAGE") == null) {
                                prop.setProperty("CREATION_MESSAGE", rb.getString("client.csv.CSVGroupListener.sucessfully_updated_the_group"));
                            }
                            prop.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
                            isSendNotification = true;
                        }
                    }
                    try {
                        // preventDeletion holds a Boolean. True calls updatePreventDeletion with
                        // "add" and, unless the container is defaultNamingContext, updateParent on
                        // that container. False calls it with "delete". An audit entry records the
                        // choice, and a failure here makes the row SEVERE with the exception
                        // message.
                        if (props.get("preventDeletion") != null) {
                            Properties grpList = new Properties();
                            grpList.put("ATTRIB_LDAP_NAME", "preventDeletion");
                            grpList.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.prevent_deletion"));
                            grpList.put("ATTRIB_VALUE_COUNT", new Long(1L));
                            if ((Boolean) props.get("preventDeletion")) {
                                grpList.put("ATTRIB_VALUE", "true");
                                String rootName = StrUtil.getContainerDNFromDN(DN);
                                updatePreventDeletion(DN, "add");
                                if (!rootName.equalsIgnoreCase(defaultNamingContext)) {
                                    updateParent(rootName);
                                }
                            } else {
                                grpList.put("ATTRIB_VALUE", "false");
                                updatePreventDeletion(DN, "delete");
                            }
                            propList.add(grpList);
                            if (prop.getProperty("CREATION_MESSAGE") == null) {
                                prop.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
                                prop.setProperty("CREATION_STATUS", "SUCCESS");
                                prop.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
                                isSendNotification = true;
                            }
                        }
                    } catch (Exception e) {
                        prop.setProperty("CREATION_MESSAGE", e.getMessage());
                        prop.setProperty("CREATION_STATUS", "SEVERE");
                        prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                    }
                    // Renaming runs only when name is selected and a value exists. After
                    // modifyUserFullName succeeds, the local DN is rebuilt with the new name, so
                    // the move step below starts from the renamed DN. A failure appends an error
                    // and marks the row SEVERE, but the following steps still run.
                    if (checkSelected("name") && (userName != null && !userName.equals(""))) {
                        mgmtLog.log(Level.INFO, "Modifying Name Attribute :" + userName + " for the Group : " + DN);
                        try {
                            ADHandlerForMgmt.modifyUserFullName(domainName, loginId, DN, userName, null);
                            fullName = userName;
                            DN = StrUtil.updateFullNameToExistingDN(DN, fullName);
                            Properties nameProp = new Properties();
                            nameProp.put("ATTRIB_LDAP_NAME", "name");
                            nameProp.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.full_name"));
                            nameProp.put("ATTRIB_VALUE_COUNT", 1L);
                            nameProp.put("ATTRIB_VALUE", userName);
                            propList.add(nameProp);
                            if (prop.getProperty("CREATION_MESSAGE") == null) {
                                prop.setProperty("CREATION_STATUS", "SUCCESS");
                                prop.setProperty("CREATION_MESSAGE", rb.getString("client.csv.CSVGroupListener.sucessfully_updated_the_group"));
                                prop.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
                                isSendNotification = true;
                            }
                        } catch (Exception le) {
                            le.printStackTrace();
                            StringBuffer message = new StringBuffer();
                            if (prop.getProperty("CREATION_MESSAGE") != null) {
                                message.append(prop.getProperty("CREATION_MESSAGE"));
                                if (message.length() > 0) {
                                    message.append(" , ");
                                }
                            }
                            message.append(MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_grps.statmsg.error_modifying_fullname"), new Object[]{getCSVErrorText(le)}));
                            prop.setProperty("CREATION_MESSAGE", message.toString());
                            prop.setProperty("CREATION_STATUS", "SEVERE");
                            prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                            prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                        }
                        // A name audit entry is added here after the try, whether the rename
                        // succeeded or failed.
                        Properties nameProp = new Properties();
                        nameProp.put("ATTRIB_LDAP_NAME", "name");
                        nameProp.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.full_name"));
                        nameProp.put("ATTRIB_VALUE_COUNT", 1L);
                        nameProp.put("ATTRIB_VALUE", userName);
                        propList.add(nameProp);
                    }
                    if (props.get("managerCanUpdateMembers") != null) {
                        String addOrRemove = (String) props.get("managerCanUpdateMembers");
                        String operation = "delete";
                        // true, yes and 1, in any case, mean add; every other value means delete.
                        // Without a known manager DN no permission change is made, though a
                        // success message is still set if none exists.
                        if (addOrRemove.equalsIgnoreCase("true") || addOrRemove.equalsIgnoreCase("yes") || addOrRemove.equalsIgnoreCase("1")) {
                            operation = "add";
                        }
                        if (!managedBy.equals("")) {
                            updateManagerCanUpdateMembers(managedBy, DN, operation);
                            Properties managerProp = new Properties();
                            managerProp.put("ATTRIB_LDAP_NAME", "managerCanUpdateMembers");
                            managerProp.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.managerCanUpdateMembers"));
                            managerProp.put("ATTRIB_VALUE_COUNT", 1L);
                            managerProp.put("ATTRIB_VALUE", addOrRemove);
                            propList.add(managerProp);
                        }
                        if (prop.getProperty("CREATION_MESSAGE") == null) {
                            prop.setProperty("CREATION_STATUS", "SUCCESS");
                            prop.setProperty("CREATION_MESSAGE", rb.getString("client.csv.CSVGroupListener.sucessfully_updated_the_group"));
                            prop.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
                            isSendNotification = true;
                        }
                    }
                    // Move step, using OUName from props. If the login may create OUs,
                    // checkAndCreateParent is allowed to create missing parents, and a null return
                    // keeps the given OU name. The move runs only when the computed DN differs
                    // from the current one.
                    if (checkSelected("ouName") && !DN.equals("")) {
                        String OUName = props.getProperty("OUName");
                        objectOUName = OUName;
                        if (OUName != null && !OUName.equals("")) {
                            String oldDistinguishedName = null;
                            boolean isCreateNewOUActionAuthorized = false;
                            if (ClientUtil.checkAuthorization(domainVsIds, domainName, DelegationUtil.CREATE_OU_ACTION_ID)) {
                                isCreateNewOUActionAuthorized = true;
                            }
                            String processedOUName = MgmtUtil.checkAndCreateParent(domainName, OUName, loginId, isCreateNewOUActionAuthorized);
                            if (processedOUName != null) {
                                OUName = processedOUName;
                            } else {
                                mgmtLog.log(Level.INFO, "Seems given dn format is not valid DN or logged user doesn't have to create new option, so Move to container option might be fail " + isCreateNewOUActionAuthorized);
                            }
                            if (fullName.equals("")) {
                                fullName = StrUtil.getNameFromDN(DN);
                            }
                            // Example: fullName Sales and OUName OU=Teams,DC=corp,DC=local give
                            // CN=Sales,OU=Teams,DC=corp,DC=local. If the group already has that
                            // DN, nothing moves.
                            String newdistinguishedName = "CN=" + fullName + "," + OUName;
                            if (!DN.equals(newdistinguishedName)) {
                                // oldDistinguishedName receives the destination DN, so movedTo
                                // below comes from the destination and movedFrom from the DN
                                // before the move.
                                oldDistinguishedName = newdistinguishedName;
                                try {
                                    mgmtLog.log(Level.INFO, "Move container option selected - SourceDN " + DN + " Destination DN : " + OUName);
                                    ADHandlerForMgmt.moveObject(domainName, loginId, DN, OUName);
                                    // Delayed tasks are pointed at the new DN once the move
                                    // succeeds.
                                    updateDNForDelayedTasks(newdistinguishedName);
                                    if (prop.getProperty("CREATION_MESSAGE") == null) {
                                        prop.setProperty("CREATION_STATUS", "SUCCESS");
                                        prop.setProperty("CREATION_MESSAGE", rb.getString("client.csv.CSVGroupListener.sucessfully_updated_the_group"));
                                        prop.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
                                        isSendNotification = true;
                                    }
                                    ArrayList moveUserAudit = new ArrayList();
                                    if (oldDistinguishedName != null) {
                                        String ouname = DirectoryObjectUtil.getOUNameFromDN(DN);
                                        String movedFrom = "<B>" + rb.getString("admp.mgmt.common.text.move_from") + " : </B><br/>" + ouname;
                                        ouname = DirectoryObjectUtil.getOUNameFromDN(oldDistinguishedName);
                                        String movedTo = "<br/><B>" + rb.getString("admp.mgmt.common.text.move_to") + " : </B><br/>" + ouname;
                                        moveUserAudit.add(movedFrom);
                                        moveUserAudit.add(movedTo);
                                    }
                                    if (!moveUserAudit.isEmpty()) {
                                        Properties movedList = new Properties();
                                        movedList.put("ATTRIB_LDAP_NAME", "container");
                                        movedList.put("ATTRIB_VALUE_COUNT", 2L);
                                        movedList.put("ATTRIB_VALUE", moveUserAudit);
                                        propList.add(movedList);
                                    }
                                } catch (Exception le) {
                                    le.printStackTrace();
                                    StringBuffer message = new StringBuffer();
                                    if (prop.getProperty("CREATION_MESSAGE") != null) {
                                        message.append(prop.getProperty("CREATION_MESSAGE"));
                                        if (message.length() > 0) {
                                            message.append(" , ");
                                        }
                                    }
                                    message.append(MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_moving_objects"), new Object[]{rb.getString("admp.mgmt.fc_layout_common.text_group")}));
                                    prop.setProperty("CREATION_MESSAGE", message.toString());
                                    prop.setProperty("CREATION_STATUS", "SEVERE");
                                    prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                                    prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                                }
                            }
                        } else {
                            // A selected OU column with no value fails the row, with the
                            // unauthorized-OU message appended to any earlier text.
                            mgmtLog.log(Level.INFO, "OUName is selected as toBeUpdateAttributeList but value might not be provided in csv file or HDT is not authorized to use this OU");
                            StringBuffer message = new StringBuffer();
                            if (prop.getProperty("CREATION_MESSAGE") != null) {
                                message.append(prop.getProperty("CREATION_MESSAGE"));
                                if (message.length() > 0) {
                                    message.append(" , ");
                                }
                            }
                            message.append(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_unauth_OU"));
                            prop.setProperty("CREATION_MESSAGE", message.toString());
                            prop.setProperty("CREATION_STATUS", "SEVERE");
                            prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                            prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                        }
                    }
                    mgmtLog.log(Level.INFO, "userIndex from Listener" + userIndex);
                    prop.setProperty("userName", userName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                prop.setProperty("CREATION_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
                prop.setProperty("CREATION_STATUS", "SEVERE");
                prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            }
            prop.put("USER_INDEX", userIndex);
            // A row on which no step set a message counts as SEVERE with the no-changes text.
            if (prop.getProperty("CREATION_MESSAGE") == null) {
                prop.setProperty("CREATION_STATUS", "SEVERE");
                prop.setProperty("CREATION_MESSAGE", rb.getString("admp.mgmt.csv_import.common.statmsg.no_changes_done_on_attribute"));
                prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
            }
            // Audit entries are built after the writes. memberOf lists the row's groups plus every
            // DISTINGUISHED_NAME in otherDomainGroups. When none were added but removeMemberOf was
            // set, an empty memberOf entry is recorded instead.
            ArrayList<String> fullGroupList = new ArrayList<>();
            fullGroupList.addAll(groupList);
            Enumeration e = this.otherDomainGroups.elements();
            while (e.hasMoreElements()) {
                ArrayList<Properties> groups = (ArrayList) e.nextElement();
                for (Properties otherDomainGroupProps : groups) {
                    fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
                }
            }
            if (fullGroupList != null && (fullGroupList.isEmpty() != true)) {
                Properties grpList = new Properties();
                grpList.put("ATTRIB_LDAP_NAME", "memberOf");
                grpList.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.member_of"));
                grpList.put("ATTRIB_VALUE_COUNT", 2L);
                grpList.put("ATTRIB_VALUE", fullGroupList);
                propList.add(grpList);
            }
            if (fullGroupList != null && (fullGroupList.isEmpty() == true) && removeMemberOf) {
                Properties grpMemberOfList = new Properties();
                grpMemberOfList.put("ATTRIB_LDAP_NAME", "memberOf");
                grpMemberOfList.put("ATTRIB_DISP_NAME", rb.getString("admp.common.attrib_disp_name.member_of"));
                grpMemberOfList.put("ATTRIB_VALUE", "");
                propList.add(grpMemberOfList);
            }
            // Removal options are audited as message keys. A "true" value records the
            // clear-existing key. Otherwise the DN list is recorded as text, and for memberOf it
            // also includes every group in toBeRemovedGroups.
            if (removeProps != null && !removeProps.isEmpty()) {
                Properties hdtRemoveProps = new Properties();
                if (removeProps.containsKey("removeMemberOf")) {
                    hdtRemoveProps.put("ATTRIB_LDAP_NAME", "removeMemberOf");
                    hdtRemoveProps.put("ATTRIB_DISP_NAME", "admp.mgmt.user_mgmt.grp_attribs.input.remove_frm_grp");
                    ArrayList remMemberOf = (ArrayList) removeProps.get("removeMemberOf");
                    if (remMemberOf.contains("true")) {
                        hdtRemoveProps.put("ATTRIB_VALUE", "admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups");
                    } else {
                        ArrayList<String> dnList = (ArrayList) removeProps.get("removeMemberOf");
                        ArrayList<String> removeGroupList = new ArrayList<>();
                        removeGroupList.addAll(dnList);
                        Enumeration e1 = this.toBeRemovedGroups.elements();
                        while (e1.hasMoreElements()) {
                            ArrayList<String> groups = (ArrayList) e1.nextElement();
                            for (String dnString : groups) {
                                removeGroupList.add(dnString);
                            }
                        }
                        hdtRemoveProps.put("ATTRIB_VALUE", removeGroupList.toString());
                    }
                    propList.add(hdtRemoveProps);
                }
                hdtRemoveProps = new Properties();
                if (removeProps.containsKey("removeProxyAddresses")) {
                    hdtRemoveProps.put("ATTRIB_LDAP_NAME", "removeProxyAddresses");
                    hdtRemoveProps.put("ATTRIB_DISP_NAME", "admp.mgmt.csv_import.common.text.remove_proxy_addresses");
                    ArrayList remProxyAddr = (ArrayList) removeProps.get("removeProxyAddresses");
                    if (remProxyAddr.contains("true")) {
                        hdtRemoveProps.put("ATTRIB_VALUE", "admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups");
                    } else {
                        hdtRemoveProps.put("ATTRIB_VALUE", (removeProps.get("removeProxyAddresses")).toString());
                    }
                    propList.add(hdtRemoveProps);
                }
            }
            // Cross-forest members are merged into any member audit entry. A count of 1 turns the
            // single value into a list; otherwise the existing list object is extended in place.
            // With no member entry, a new one is added. Example: one member plus two cross-forest
            // members gives a count of 3.
            if (!crossForestMembersList.isEmpty()) {
                boolean propAdded = false;
                for (int i = 0; i < propList.size(); i++) {
                    Hashtable attHash = propList.get(i);
                    if (((String) attHash.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("member")) {
                        ArrayList memberValues = new ArrayList();
                        if (((Long) attHash.get("ATTRIB_VALUE_COUNT")).equals(1L)) {
                            memberValues.add((String) attHash.get("ATTRIB_VALUE"));
                        } else {
                            memberValues = (ArrayList) attHash.get("ATTRIB_VALUE");
                        }
                        memberValues.addAll(crossForestMembersList);
                        attHash.put("ATTRIB_VALUE", memberValues);
                        attHash.put("ATTRIB_VALUE_COUNT", new Long(memberValues.size()));
                        propAdded = true;
                    }
                }
                if (!propAdded) {
                    Properties memList = new Properties();
                    memList.put("ATTRIB_LDAP_NAME", "member");
                    memList.put("ATTRIB_VALUE_COUNT", new Long(crossForestMembersList.size()));
                    memList.put("ATTRIB_VALUE", crossForestMembersList);
                    propList.add(memList);
                }
            }
            // Each custom entry's count is set to 1 before auditing, whatever count was set when
            // it was built.
            for (Hashtable customTable : customList) {
                customTable.put("ATTRIB_VALUE_COUNT", 1L);
            }
            String status = prop.getProperty("CREATION_MESSAGE");
            // The delayed-task note is appended to the message used for both the audit and the
            // result row.
            if (this.delayedTaskDO != null && !this.delayedTaskDO.isEmpty()) {
                status = status + rb.getString("admp.mgmt.delayed_task.audit_msg");
                prop.setProperty("CREATION_MESSAGE", status);
            }
            // The audit, delayed-task registration and result row happen only for licensed rows.
            // addDelayedTask receives the object_id filled earlier.
            TechAuditAPI.getInstance().auditGroupModification(loginId, rb.getString("admp.mgmt.csv_imp.mod_grps.mgmtname.mod_grps_csv"), objectName, domainName, propList, customList, status, (Long) audit_info.get("object_id"), auditDataObj, rb);
            this.addDelayedTask((Long) audit_info.get("object_id"));
            super.addRow(prop);
        } else {
            // Over the licence limit, the message depends on whether the edition is free or trial.
            // No audit entry or delayed task is recorded for the row.
            prop.setProperty("CREATION_STATUS", "WARNING");
            if (!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isTrailEdition()) {
                prop.setProperty("CREATION_MESSAGE", rb.getString("client.csv.CSVGroupListener.this_module_is_not_licensed"));
            } else {
                prop.setProperty("CREATION_MESSAGE", rb.getString("client.csv.CSVGroupListener.could_not_update_more_than_100_objects_license_level_exceeded"));
            }
            prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
            prop.setProperty("CREATION_MESSAGE_STYLE", "blacktxt1");
            prop.put("USER_INDEX", userIndex);
            prop.setProperty("userName", userName);
            super.addRow(prop);
        }
        // audit_info is filled in both branches. The OU name falls back to the OU part of the DN
        // when the move step did not set one.
        audit_info.put("error_msg", prop.getProperty("CREATION_MESSAGE"));
        if (objectOUName == null || objectOUName.equals("")) {
            objectOUName = DirectoryObjectUtil.getOUNameFromDN(DN);
        }
        audit_info.put("OUName", objectOUName);
        audit_info.put("send_notification", isSendNotification);
        mgmtLog.log(Level.INFO, "After Group Updation");
    }

    /**
     * Turns the NativeError from a group write into status Properties. The first SEVERE error, in
     * the error table's enumeration order, returns at once with that message alone. Other messages
     * are joined without separators and give WARNING, as do messages for groups in groupList not
     * already among the error keys. With no messages the result is SUCCESS.
     */
    private Properties getBulkgroupErrorMessage(String domainName, String searchString, ArrayList groupList, NativeError errHdlr, String userName, String DN) {
        Properties statusProps = new Properties();
        StringBuilder messageBuilder = new StringBuilder();
        String message = null;
        String errorSeverity = null;
        Hashtable errors = errHdlr.getErrors();
        ArrayList errorKeys = new ArrayList();
        if (errors != null) {
            Enumeration e = errors.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                // Keys are lower-cased so the group check below matches DNs regardless of case.
                errorKeys.add(key.toLowerCase());
                message = errHdlr.getErrorMessage(key, rb);
                errorSeverity = errHdlr.getSeverityLevel(key);
                if (errorSeverity != null && errorSeverity.equals("SEVERE")) {
                    statusProps.setProperty("CREATION_STATUS", errorSeverity);
                    statusProps.setProperty("CREATION_MESSAGE", message);
                    statusProps.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                    statusProps.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                    return statusProps;
                } else {
                    messageBuilder.append(message);
                }
            }
        }
        // Group messages are fetched by group DN. A group already reported under an error key is
        // skipped, so its message is not added twice.
        for (Object object : groupList) {
            if (!errorKeys.contains(object.toString().toLowerCase())) {
                if (errHdlr.getErrorMessage(object, rb) != null) {
                    messageBuilder.append(errHdlr.getErrorMessage(object, rb));
                }
            }
        }
        if (messageBuilder.length() > 0) {
            statusProps.setProperty("CREATION_STATUS", "WARNING");
            statusProps.setProperty("CREATION_MESSAGE", messageBuilder.toString());
            statusProps.setProperty("CREATION_IMAGE", "/images/alert.gif");
            statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
            return statusProps;
        }
        statusProps.setProperty("CREATION_STATUS", "SUCCESS");
        statusProps.setProperty("CREATION_MESSAGE", rb.getString("client.csv.CSVGroupListener.sucessfully_updated_the_group"));
        statusProps.setProperty("CREATION_MESSAGE_STYLE", "greentxtbold");
        return statusProps;
    }
    
    /**
     * Grants or revokes one permission entry for the manager on the group through
     * ADHandler.delegateTemplate, with operation "add" or "delete". The manager's SID is looked up
     * in the domain taken from the manager DN. When no SID is found, nothing changes and no error
     * is raised.
     */
    private void updateManagerCanUpdateMembers(String managerDN, String groupDN, String operation) throws Exception {
        ArrayList everyOneTrusteeList = new ArrayList();
        String sid = UserMgmtUtil.getSIDFromDN(DomainUtil.getDomainNamefromDN(managerDN), managerDN);
        if (sid != null && !sid.isEmpty()) {
            everyOneTrusteeList.add(sid);
            ArrayList aceList = new ArrayList();
            Hashtable aceHash = new Hashtable();
            // The mask, permission GUID, type, flag and id values are fixed and passed unchanged
            // to delegateTemplate; only operation varies per call.
            aceHash.put("ACCESS_MASK", 32L);
            aceHash.put("PERMISSION_GUID", "{BF9679C0-0DE6-11D0-A285-00AA003049E2}");
            aceHash.put("INHERIT_TYPE_FLAG", new Long(0L));
            aceHash.put("ACE_ID", new Long(1L));
            aceHash.put("ACE_TYPE", 5L);
            aceHash.put("operation", operation);
            aceList.add(aceHash);
            ADHandler.delegateTemplate(domainName, loginId, aceList, everyOneTrusteeList, groupDN);
        }
    }
    
    /**
     * Non-delegated group check. It returns true only when UserMgmtUtil.getPropertiesfromDN, given
     * the DN and userCreationGroupList, returns properties with a Distinguished_Name entry. A null
     * result, a missing entry or an exception gives false.
     */
    private boolean isAuthorizedGroup(final String distinguishedName) {
        try {
            final Properties properties = UserMgmtUtil.getPropertiesfromDN(distinguishedName, this.userCreationGroupList);
            if (properties == null || properties.get("Distinguished_Name") == null) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
