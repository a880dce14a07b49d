package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Per-user records of the product's own logins (technicians and directory users who sign in):
 * their personal settings row and the delegation scope, roles, advanced settings and templates
 * stored for them.
 */
public class ADMPUserHandler {

    private static Logger logger = Logger.getLogger(ADMPUserHandler.class.getName());

    /**
     * One row per login with its personal settings (session password, export password and
     * encoding, preferences), keyed by LOGIN_ID.
     */
    private static final String USERS_PERSONAL_TABLE = ADMPAuthUtil.ADMP_USER_PERSONAL_TABLE;

    private static final String GROUP_DELEGATION_TABLE = "ADMPGroupDelegation";
    private static final String TEMPLATE_MAPPING_TABLE = "ADMPUserTemplateMapping";
    private static final String ROLE_MAPPING_TABLE = "ADMPUsersRoleMapping";
    private static final String ROLES_TABLE = "ADMPRoles";

    /**
     * The value of one personal setting column of the login, or null when the login has no row
     * or no value.
     */
    public static String getUserPersonalDetails(Long loginId, String columnName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(USERS_PERSONAL_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(USERS_PERSONAL_TABLE, criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                Object value = dataObject.getFirstRow(USERS_PERSONAL_TABLE).get(columnName);
                return value == null ? null : value.toString();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read " + columnName + " of login " + loginId, e);
        }
        return null;
    }

    /**
     * Stores one personal setting of the login, creating its row when it has none.
     */
    public static void setUserPersonalDetails(Long loginId, String columnName, String value) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(USERS_PERSONAL_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(USERS_PERSONAL_TABLE, criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                // Only the first row found for the login is changed.
                Row row = dataObject.getFirstRow(USERS_PERSONAL_TABLE);
                row.set(columnName, value);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            } else {
                DataObject newObject = CommonUtil.getPersistence().constructDataObject();
                Row row = new Row(USERS_PERSONAL_TABLE);
                row.set("LOGIN_ID", loginId);
                row.set(columnName, value);
                newObject.addRow(row);
                CommonUtil.getPersistence().add(newObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not store " + columnName + " of login " + loginId, e);
        }
    }

    /**
     * Makes sure the login has its personal settings row.
     */
    public static void addUserPersonalRow(Long loginId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(USERS_PERSONAL_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(USERS_PERSONAL_TABLE, criteria);
            // Does nothing when the row exists, so it can be called repeatedly.
            if (dataObject == null || dataObject.isEmpty()) {
                DataObject newObject = CommonUtil.getPersistence().constructDataObject();
                Row row = new Row(USERS_PERSONAL_TABLE);
                row.set("LOGIN_ID", loginId);
                newObject.addRow(row);
                CommonUtil.getPersistence().add(newObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not add the personal row of login " + loginId, e);
        }
    }

    /**
     * The groups and OUs included in (includeType "INCLUDE") or excluded from ("EXCLUDE") the
     * technician's scope, per object class ("group", "organizationalUnit"); each entry holds
     * DISTINGUISHED_NAME and NAME (the OU path). isResultData picks the applied delegation rather
     * than the one configured directly on the user. A class without entries has no key. Editions
     * without delegation get an empty map.
     */
    public static HashMap getGroupDelegationMap(Long loginId, String includeType, boolean isResultData) {
        HashMap delegationMap = new HashMap();
        try {
            // Free and Standard editions have no group delegation, so nothing is read.
            if (LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().isStandardLicense()) {
                return delegationMap;
            }
            Integer typeOfData = isResultData ? DelegationUtil.RESULT_DATA : DelegationUtil.USER_DATA;
            String[] objectClasses = {"group", "organizationalUnit"};
            // One query per object class; a class with no rows gets no key at all.
            for (String objectClass : objectClasses) {
                Criteria criteria = new Criteria(Column.getColumn(GROUP_DELEGATION_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn(GROUP_DELEGATION_TABLE, "INCLUDE_TYPE"), includeType, QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn(GROUP_DELEGATION_TABLE, "OBJECT_CLASS"), objectClass, QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn(GROUP_DELEGATION_TABLE, "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL));
                DataObject dataObject = CommonUtil.getPersistence().get(GROUP_DELEGATION_TABLE, criteria);
                ArrayList objectList = new ArrayList();
                Iterator it = dataObject.getRows(GROUP_DELEGATION_TABLE);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String distinguishedName = String.valueOf(row.get("DISTINGUISHED_NAME"));
                    HashMap objectMap = new HashMap();
                    objectMap.put("DISTINGUISHED_NAME", distinguishedName);
                    String domainName = DomainUtil.getDomainNamefromDN(distinguishedName);
                    // The shown name is the OU path of the DN when it resolves, else the stored
                    // NAME.
                    Properties location = OUUtil.getOULocationProp(domainName, distinguishedName, DomainUtil.getDefaultNamingContext(domainName));
                    String path = location == null ? null : location.getProperty("OU_PATH");
                    objectMap.put("NAME", path != null ? path : String.valueOf(row.get("NAME")));
                    // Entries equal in both DN and name are kept once.
                    if (!objectList.contains(objectMap)) {
                        objectList.add(objectMap);
                    }
                }
                if (!objectList.isEmpty()) {
                    delegationMap.put(objectClass, objectList);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read the group delegation of login " + loginId, e);
        }
        return delegationMap;
    }

    /**
     * The technician's advanced settings, setting name to on/off. isResultData picks the applied
     * settings rather than the ones configured directly on the user.
     */
    public static Hashtable getAdvancedSettings(Long loginId, boolean isResultData) {
        Hashtable settings = new Hashtable();
        try {
            Criteria criteria = new Criteria(Column.getColumn(DelegationUtil.ADMP_USERS_ADVANCED_SETTINGS, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(DelegationUtil.ADMP_USERS_ADVANCED_SETTINGS, "TYPE_OF_DATA"), isResultData ? DelegationUtil.RESULT_DATA : DelegationUtil.USER_DATA, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(DelegationUtil.ADMP_USERS_ADVANCED_SETTINGS, criteria);
            Iterator it = dataObject.getRows(DelegationUtil.ADMP_USERS_ADVANCED_SETTINGS);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // Any SETTING_VAL other than "true" in any letter case, null included, reads as
                // off. A null SETTING_NAME makes Hashtable.put throw, which ends the read with the
                // settings gathered so far.
                settings.put(row.get("SETTING_NAME"), Boolean.parseBoolean((String) row.get("SETTING_VAL")));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read the advanced settings of login " + loginId, e);
        }
        return settings;
    }

    /**
     * Replaces the templates the technician may use with templateList (template ids as numbers or
     * text). An empty list leaves no mapping, which means no template restriction.
     */
    public static void addTemplates(Long loginId, ArrayList templateList) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(TEMPLATE_MAPPING_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(TEMPLATE_MAPPING_TABLE, criteria);
            // Old rows are deleted and new ones added in the same DataObject, so the single update
            // below replaces the whole mapping; a null list only clears it.
            dataObject.deleteRows(TEMPLATE_MAPPING_TABLE, criteria);
            if (templateList != null) {
                ArrayList<Long> added = new ArrayList<>();
                for (Object template : templateList) {
                    // Blank entries are skipped.
                    if (template == null || template.toString().trim().isEmpty()) {
                        continue;
                    }
                    // A non-numeric entry throws here; the update below is then never reached and
                    // the old mapping stays as it was.
                    Long templateId = Long.valueOf(template.toString().trim());
                    // "5" and 5 give the same id and are stored once.
                    if (added.contains(templateId)) {
                        continue;
                    }
                    added.add(templateId);
                    Row row = new Row(TEMPLATE_MAPPING_TABLE);
                    row.set("LOGIN_ID", loginId);
                    row.set("TEMPLATE_ID", templateId);
                    dataObject.addRow(row);
                }
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not store the templates of login " + loginId, e);
        }
    }

    /**
     * The technician's roles in each of the domains: domain name to its role sets, one set per
     * role-to-OU mapping (in mapping order; a single set without OU-based delegation), each a
     * list of Properties with ROLE_ID and ADMP_ROLE_NAME. isResultData picks the applied roles
     * rather than the ones configured directly on the user.
     */
    public static Hashtable getRolesList(Long loginId, ArrayList domainList, boolean isResultData) {
        Hashtable domainVsRoles = new Hashtable();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(ROLE_MAPPING_TABLE));
            // An inner join, so a mapping whose role has no ADMPRoles row is not returned.
            query.addJoin(new Join(ROLE_MAPPING_TABLE, ROLES_TABLE, new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(ROLE_MAPPING_TABLE, "*"));
            query.addSelectColumn(Column.getColumn(ROLES_TABLE, "*"));
            Criteria criteria = new Criteria(Column.getColumn(ROLE_MAPPING_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(ROLE_MAPPING_TABLE, "TYPE_OF_DATA"), isResultData ? DelegationUtil.RESULT_DATA : DelegationUtil.USER_DATA, QueryConstants.EQUAL));
            // A null or empty domainList returns the roles in all domains.
            if (domainList != null && !domainList.isEmpty()) {
                criteria = criteria.and(new Criteria(Column.getColumn(ROLE_MAPPING_TABLE, "ADMP_DOMAIN_NAME"), domainList.toArray(), QueryConstants.IN));
            }
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Hashtable<String, TreeMap<Integer, ArrayList<Properties>>> sets = new Hashtable<>();
            Iterator it = dataObject.getRows(ROLE_MAPPING_TABLE);
            while (it.hasNext()) {
                Row mapping = (Row) it.next();
                String domainName = (String) mapping.get("ADMP_DOMAIN_NAME");
                Object roleId = mapping.get("ADMP_ROLE_ID");
                Object mappingId = mapping.get("ROLE_OU_MAPPING_ID");
                // Mappings without ROLE_OU_MAPPING_ID all fall into set 1. The TreeMap orders sets
                // by id, so mapping ids 7 and 3 give the roles of 3 first, then those of 7.
                Integer setId = mappingId == null ? Integer.valueOf(1) : Integer.valueOf(((Number) mappingId).intValue());
                Row role = dataObject.getRow(ROLES_TABLE, new Criteria(Column.getColumn(ROLES_TABLE, "ADMP_ROLE_ID"), roleId, QueryConstants.EQUAL));
                Properties roleProps = new Properties();
                roleProps.put("ROLE_ID", roleId);
                // Without a matching role row only ROLE_ID is given.
                if (role != null && role.get("ADMP_ROLE_NAME") != null) {
                    roleProps.put("ADMP_ROLE_NAME", role.get("ADMP_ROLE_NAME"));
                }
                sets.computeIfAbsent(domainName, d -> new TreeMap<>()).computeIfAbsent(setId, i -> new ArrayList<>()).add(roleProps);
            }
            for (Map.Entry<String, TreeMap<Integer, ArrayList<Properties>>> entry : sets.entrySet()) {
                // Each domain's sets become a list in ascending id order.
                domainVsRoles.put(entry.getKey(), new ArrayList<ArrayList<Properties>>(entry.getValue().values()));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read the roles of login " + loginId, e);
        }
        return domainVsRoles;
    }

    /**
     * Gives the technician the role in the domain, both as configured (user data) and as applied
     * (result data), with the technician's credential and append-groups settings.
     */
    public static void setRoleForUserWithResultData(Long loginId, Long roleId, String userCredential, String appendGroups, String domainName) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            // Two rows, one per data type, so the role shows both as configured on the user and in
            // the applied delegation. Existing mappings of the login are left in place.
            for (Integer typeOfData : new Integer[]{DelegationUtil.USER_DATA, DelegationUtil.RESULT_DATA}) {
                Row row = new Row(ROLE_MAPPING_TABLE);
                row.set("LOGIN_ID", loginId);
                row.set("ADMP_ROLE_ID", roleId);
                row.set("ADMP_DOMAIN_NAME", domainName);
                row.set("TYPE_OF_DATA", typeOfData);
                row.set("USER_CREDENTIAL", userCredential);
                row.set("APPEND_GROUPS", appendGroups);
                dataObject.addRow(row);
            }
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not set the role of login " + loginId + " in " + domainName, e);
        }
    }

    /**
     * Gives the domain user (by logon name) a product login as a self-service user (DomainUser
     * role), unless the user already has one. The user must be known in the product's copy of the
     * domain.
     */
    public static void addDomainUser(String loginName, String domainName, String domainFlatName) throws Exception {
        // A non-zero id means the user already has a login, so nothing is added.
        if (TechnicianHandler.getAvailableAccountLoginId(loginName, domainFlatName) != 0L) {
            return;
        }
        Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), loginName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
        DataObject userObj = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", criteria);
        // Only users in the product's copy of the domain can be added.
        if (userObj.isEmpty()) {
            throw new Exception("admp.mgmt.user_mgmt.common.statmsg.no_user_present");
        }
        String distinguishedName = (String) userObj.getFirstRow("ADSMUserGeneralDetails").get("DISTINGUISHED_NAME");
        Properties userProperties = TechnicianHandler.getUserDetails(distinguishedName, domainName);
        // A missing or "-" sAMAccountName is replaced by the given logon name, so the new login
        // has a name.
        if (userProperties.getProperty("sAMAccountName") == null || userProperties.getProperty("sAMAccountName").equals("-")) {
            userProperties.setProperty("sAMAccountName", loginName);
        }
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        // addADUser fills dataObject, and createUserAccount then stores it.
        TechnicianHandler.addADUser(userProperties, domainName, domainFlatName, true, AuthUtil.getRoleId("DomainUser"), dataObject);
        AuthUtil.createUserAccount(dataObject);
        logger.log(Level.INFO, "Added the self-service login " + domainFlatName + "\\" + loginName);
    }

    /**
     * Adds the domain user as a self-service login when it has no product login yet.
     */
    public static void checkAndAddSelfServiceUser(String userName, String domainName) throws Exception {
        Properties domainProps = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
        String domainFlatName = domainProps == null ? null : domainProps.getProperty("DOMAIN_FLAT_NAME");
        // An unknown domain, or one without a flat name, fails here before any lookup.
        if (domainFlatName == null) {
            throw new Exception("Unknown domain " + domainName);
        }
        addDomainUser(userName, domainName, domainFlatName);
    }

    /**
     * The user's directory attributes (objectGUID, distinguishedName, primaryGroupID, memberOf,
     * each a list of values) read under searchBase, with primaryGroupID replaced by the details of
     * the primary group (Distinguished_Name, Display_Name, objectSID, objectGUID, ...). Empty when
     * the user is not found.
     */
    public static Properties getUserPropertiesWithGroupDetails(String domainName, String searchBase, String distinguishedName) {
        Properties userProps = new Properties();
        try {
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, DelegationUtil.ADMIN_LOGIN_ID);
            ArrayList<String> attributeList = new ArrayList<String>();
            attributeList.add("objectGUID");
            attributeList.add("distinguishedName");
            attributeList.add("primaryGroupID");
            attributeList.add("memberOf");
            String dn = distinguishedName;
            // Parentheses delimit LDAP filters, so they are escaped before the DN goes into the
            // filter.
            if (dn.contains("(") || dn.contains(")")) {
                dn = CommonUtil.escapeParenthesisCharacters(dn);
            }
            ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, searchBase, attributeList, "(distinguishedName=" + dn + ")");
            if (list == null || list.isEmpty()) {
                return userProps;
            }
            // Only the first match is used.
            userProps.putAll((Properties) list.get(0));
            // Attribute values come as lists; primaryGroupID holds the group's RID.
            ArrayList primaryGroupId = (ArrayList) userProps.get("primaryGroupID");
            if (primaryGroupId != null && !primaryGroupId.isEmpty()) {
                Properties groupProps = GroupHandler.getGroupDetailsFromRID(String.valueOf(primaryGroupId.get(0)), domainName);
                String groupDN = groupProps.getProperty("Distinguished_Name");
                if (groupDN != null) {
                    String guid = GroupHandler.getGUID(groupDN);
                    if (guid != null) {
                        groupProps.setProperty("objectGUID", guid);
                    }
                }
                // The key keeps its name but now holds the group's details as Properties instead
                // of the RID list.
                userProps.put("primaryGroupID", groupProps);
            }
        } catch (Exception e) {
            // On failure whatever was gathered so far is returned, and the failure is logged only
            // at INFO.
            logger.log(Level.INFO, "Unable to get the group details of " + distinguishedName, e);
        }
        return userProps;
    }

    /**
     * The delegation of a technician for the technician form (roles, OUs, templates and settings
     * per configured domain); a directly delegated user (isDirectUser) shows what was set on it,
     * otherwise the delegation applied through its groups.
     */
    public static Hashtable getUser(Long loginId, AdventNetResourceBundle rb, boolean isDirectUser) {
        return getUserDetails(loginId, rb, isDirectUser, false);
    }

    /**
     * As getUser, under OU based delegation: OUs, roles and excluded child OUs come as sets, one
     * per role-to-OU mapping.
     */
    public static Hashtable getOUBasedUser(Long loginId, AdventNetResourceBundle rb, boolean isDirectUser) {
        return getUserDetails(loginId, rb, isDirectUser, true);
    }

    private static Hashtable getUserDetails(Long loginId, AdventNetResourceBundle rb, boolean isDirectUser, boolean isOUBased) {
        Hashtable hash = new Hashtable();
        // A directly delegated user shows the user data; any other shows the result data applied
        // through its groups.
        boolean isResultData = !isDirectUser;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            query.addSelectColumn(Column.getColumn("AaaUser", "*"));
            query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            String name = "";
            String domainName = "";
            String description = "";
            // These defaults are returned when the login row is missing.
            String email = "-";
            if (!dataObject.isEmpty()) {
                Row loginRow = dataObject.getFirstRow("AaaLogin");
                Row userRow = dataObject.getFirstRow("AaaUser");
                name = String.valueOf(loginRow.get("NAME"));
                domainName = String.valueOf(loginRow.get("DOMAINNAME"));
                description = userRow.get("DESCRIPTION") == null ? "" : String.valueOf(userRow.get("DESCRIPTION"));
                email = userRow.get("EMAIL_ADDRESS") == null ? "-" : String.valueOf(userRow.get("EMAIL_ADDRESS"));
                // DOMAINNAME is looked up as a flat name and replaced by the DNS name when the
                // domain is known; product logins keep the stored value.
                Properties domainProps = DomainUtil.getDomainDetails(domainName, "DOMAIN_FLAT_NAME");
                if (domainProps != null && domainProps.getProperty("DOMAIN_NAME") != null) {
                    domainName = domainProps.getProperty("DOMAIN_NAME");
                }
            }
            ArrayList<String> configuredDomains = HDTDomainHandler.getDomainNamesList(loginId, isDirectUser);
            Hashtable ouTable = new Hashtable();
            Hashtable excludeChildOuDetails = new Hashtable();
            Hashtable excludeChildOUList = new Hashtable();
            // Only the domains configured for the login are filled in.
            for (String configuredDomain : configuredDomains) {
                if (isOUBased) {
                    ouTable.put(configuredDomain, HelpdeskUtil.getOUListSet(configuredDomain, loginId, isDirectUser));
                    excludeChildOuDetails.put(configuredDomain, HelpdeskUtil.getdomainVsExcludeChildOU(configuredDomain, loginId, isDirectUser));
                    excludeChildOUList.put(configuredDomain, HelpdeskUtil.getExcludedOUList(configuredDomain, loginId, isDirectUser));
                } else {
                    ouTable.put(configuredDomain, HelpdeskUtil.getOUList(configuredDomain, loginId, isDirectUser));
                }
            }
            Hashtable domainVsRoleSets = getRolesList(loginId, configuredDomains, isResultData);
            Hashtable domainVsRoles = new Hashtable();
            for (Object domain : domainVsRoleSets.keySet()) {
                ArrayList sets = (ArrayList) domainVsRoleSets.get(domain);
                // OU-based delegation keeps one role set per mapping; otherwise the sets are
                // merged into one list with duplicates dropped.
                if (isOUBased) {
                    domainVsRoles.put(domain, sets);
                } else {
                    ArrayList roles = new ArrayList();
                    for (Object set : sets) {
                        for (Object role : (ArrayList) set) {
                            if (!roles.contains(role)) {
                                roles.add(role);
                            }
                        }
                    }
                    domainVsRoles.put(domain, roles);
                }
            }
            String appendGroups = "";
            Hashtable loginIdVsAppendGroups = HelpdeskUtil.getLoginIdVsAppendGroups(new Long[]{loginId}, isDirectUser);
            Hashtable domainVsAppendGroups = (Hashtable) loginIdVsAppendGroups.get(loginId);
            if (domainVsAppendGroups != null && !domainVsAppendGroups.isEmpty()) {
                appendGroups = String.valueOf(domainVsAppendGroups.values().iterator().next());
            }
            hash.put("DESCRIPTION", description);
            hash.put("EMAIL_ADDRESS", email);
            // The same value goes under both keys.
            hash.put("emailID", email);
            hash.put("NAME", name);
            hash.put("DOMAIN_NAME", domainName);
            hash.put("ADMP_OU_DETAILS", ouTable);
            if (isOUBased) {
                hash.put("EXCLUDE_CHILD_OU_DETAILS", excludeChildOuDetails);
                hash.put("EXCLUDE_CHILD_OU_LIST", excludeChildOUList);
            }
            hash.put("ADMP_TEMPLATE_DETAILS", FcTemplateAuthorization.getAllAuthorizedLayouts(loginId, rb, configuredDomains, isDirectUser));
            hash.put("ADMP_ORCH_TEMPLATE_DETAILS", FcTemplateAuthorization.getAllAuthorizedTemplates(loginId, rb, isDirectUser));
            hash.put("ADMP_CONFIGURED_DOMAINS", configuredDomains);
            hash.put("DOMAIN_ROLE_ID", domainVsRoles);
            hash.put("INCLUDE_GROUP", getGroupDelegationMap(loginId, "INCLUDE", isResultData));
            hash.put("EXCLUDE_GROUP", getGroupDelegationMap(loginId, "EXCLUDE", isResultData));
            hash.put("ADMIN_CREDENTIAL", HelpdeskUtil.getDomainVsCredential(loginId, isDirectUser));
            hash.put("APPEND_GROUPS", appendGroups);
            hash.put("fileServerListHash", HelpdeskUtil.getFileServersList(loginId, "ADMPUserAllfileserverMap", "ADMPUsersFileServerMap", "LOGIN_ID", "User", true));
            hash.put("WAAD_ACCOUNT_DETAILS", HelpdeskUtil.getWAADAccountDetails(loginId, "User", isDirectUser));
            hash.put("ADVANCED_SETTINGS", getAdvancedSettings(loginId, isResultData));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read the delegation of login " + loginId, e);
        }
        return hash;
    }
}
