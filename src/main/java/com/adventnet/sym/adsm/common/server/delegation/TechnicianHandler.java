package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.LocalizedLoginException;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterHandler;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Help desk technicians: the product logins that hold delegated roles. A technician's login
 * (AaaLogin) has an account (AaaAccount) whose authorized role (AaaAuthorizedRole) is
 * "Administrator" while it holds product roles, or "SdpUser" while it holds only the service desk
 * add-on roles; its product roles per domain are the ADMPUsersRoleMapping rows. The two kinds are
 * counted against their own licence limits.
 */
public class TechnicianHandler {

    private static final Logger LOGGER = Logger.getLogger(TechnicianHandler.class.getName());

    /** Roles of the service desk add-on and the self-service role; every other role is a technician role. */
    private static final List<Long> NON_TECHNICIAN_ROLE_IDS = Arrays.asList(
            DelegationUtil.SDP_ADDON_ROLE_ID, DelegationUtil.SDP_SUPER_ADMIN_ROLE_ID, DelegationUtil.SELF_SERVICE_ROLE_ID);

    /**
     * Values of AaaAccountStatus.STATUS; the service desk count leaves out both, while the
     * technician list takes only DEACTIVATED as disabled.
     */
    private static final String DEACTIVATED = "DEACTIVATED";
    private static final String FORCEDOUT = "FORCEDOUT";

    // ------------------------------------------------------------------ logins and accounts

    /**
     * ACCOUNT_ID of the login's account, or null when it has none.
     */
    public static Long getAccountId(Long loginId) {
        return HelpdeskUtil.getAccountId(loginId);
    }

    /**
     * LOGIN_ID of the product login with this name in this domain (flat name), or 0 when there
     * is none.
     */
    public static Long getAvailableAccountLoginId(String loginName, String domainFlatName) {
        // The callee takes the domain flat name first. Callers here test for both null and 0.
        return RequesterHandler.getAvailableAccountId(domainFlatName, loginName);
    }

    /**
     * Whether the login still exists.
     */
    public static boolean isLoginIdAvailable(Long loginId) {
        try {
            // A null id returns false without a query, and any failure reads as no such login.
            return loginId != null && DBUtil.hasRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not look up login " + loginId, e);
            return false;
        }
    }

    /**
     * Whether the account holds the given authorized role.
     */
    public static boolean hasAAAAuthorizedId(Long accountId, Long roleId) {
        // A missing account or role gives false without a query, since getAccountId can return
        // null.
        if (accountId == null || roleId == null) {
            return false;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
            return DBUtil.hasRow("AaaAuthorizedRole", criteria);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the roles of account " + accountId, e);
            return false;
        }
    }

    /**
     * The AaaLogin row of the login, as the directory sync publishes it; null when the login
     * does not exist.
     */
    public static Row getAccountRow(String loginId) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin",
                    new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), Long.valueOf(loginId.trim()), QueryConstants.EQUAL));
            return dataObject.isEmpty() ? null : dataObject.getFirstRow("AaaLogin");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read login " + loginId, e);
            return null;
        }
    }

    /**
     * ROLE_ID of the authorized role with this name (AaaRole), or null when there is none.
     */
    public static Long getRoleId(String roleName) {
        try {
            return AuthUtil.getRoleId(roleName);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read role " + roleName, e);
            return null;
        }
    }

    /**
     * Names of the product roles the login holds in any domain, in the user's language, comma
     * separated.
     */
    public static String getRolesForUser(Long loginId, AdventNetResourceBundle rb) {
        // Keeps the order the names are read in and lists a role held in several domains once.
        Set<String> names = new java.util.LinkedHashSet<String>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
            query.addJoin(new Join("ADMPUsersRoleMapping", "ADMPRoles", new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "*"));
            query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"));
            query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"));
            query.setCriteria(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, QueryConstants.EQUAL)));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator rows = dataObject.getRows("ADMPRoles");
            while (rows.hasNext()) {
                String name = (String) ((Row) rows.next()).get("ADMP_ROLE_NAME");
                if (name != null) {
                    // Without a bundle the stored names are used as they are.
                    names.add(rb != null ? rb.getString(name) : name);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the roles of login " + loginId, e);
        }
        // Empty text when the login has no roles or the read fails.
        return String.join(", ", names);
    }

    /** Directory attributes kept for a product login, and their columns in ADSMUserGeneralDetails. */
    private static final String[] USER_COLUMNS = {"OBJECT_GUID", "SAM_ACCOUNT_NAME", "DISTINGUISHED_NAME", "EMAIL_ADDRESS",
            "DESCRIPTION", "FIRST_NAME", "LAST_NAME", "DISPLAY_NAME", "INITIAL", "FULL_NAME"};
    /**
     * Parallel to USER_COLUMNS: entry i here names the attribute of column i there, so both arrays
     * change together.
     */
    private static final String[] USER_LDAP_NAMES = {"objectGUID", "sAMAccountName", "distinguishedName", "mail",
            "description", "givenName", "sn", "displayName", "initials", "name"};

    /**
     * The directory details of the user with this DN, keyed by LDAP name, "-" where the user has
     * no value; empty when the user is not known in the domain.
     */
    public static Properties getUserDetails(String distinguishedName, String domainName) {
        Properties userProperties = new Properties();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
            query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
            for (String column : USER_COLUMNS) {
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", column));
            }
            query.setCriteria(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"), distinguishedName, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL)));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            // An unknown user leaves the properties empty; addTechnician takes a missing
            // sAMAccountName as no such user.
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMUserGeneralDetails");
                for (int i = 0; i < USER_COLUMNS.length; i++) {
                    Object value = row.get(USER_COLUMNS[i]);
                    // "-" marks an empty value; value() below turns it back into null.
                    userProperties.setProperty(USER_LDAP_NAMES[i], value == null ? "-" : value.toString());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the details of " + distinguishedName, e);
        }
        return userProperties;
    }

    /**
     * Adds to dataObject the rows of a new product login for a domain user: AaaUser, AaaLogin
     * (name and domain flat name), the login's GUID mapping and, for a help desk technician, the
     * authorized role. AuthUtil.createUserAccount then adds the account and saves them.
     */
    public static void addADUser(Properties userProperties, String domainName, String domainFlatName, boolean isHDT, Long roleId, DataObject dataObject) throws Exception {
        Row userRow = new Row("AaaUser");
        String fullName = value(userProperties, "displayName");
        // The name attribute stands in when there is no display name.
        if (fullName == null) {
            fullName = value(userProperties, "name");
        }
        // The login name stands in for a missing first name.
        userRow.set("FIRST_NAME", value(userProperties, "givenName") != null ? value(userProperties, "givenName") : userProperties.getProperty("sAMAccountName"));
        userRow.set("LAST_NAME", value(userProperties, "sn"));
        userRow.set("DISPLAY_NAME", fullName);
        userRow.set("FULL_NAME", fullName);
        userRow.set("EMAIL_ADDRESS", value(userProperties, "mail"));
        userRow.set("DESCRIPTION", value(userProperties, "description"));
        dataObject.addRow(userRow);

        Row loginRow = new Row("AaaLogin");
        // On rows not yet saved the ids are generated placeholders; copying them ties the login to
        // the user row and the GUID row to the login, and the real values appear on save.
        loginRow.set("USER_ID", userRow.get("USER_ID"));
        loginRow.set("NAME", userProperties.getProperty("sAMAccountName"));
        loginRow.set("DOMAINNAME", domainFlatName);
        dataObject.addRow(loginRow);

        String guid = value(userProperties, "objectGUID");
        if (guid != null) {
            Row guidRow = new Row("AdsmHdtLoginIdGuidMapping");
            guidRow.set("LOGIN_ID", loginRow.get("LOGIN_ID"));
            guidRow.set("OBJECT_GUID", guid);
            dataObject.addRow(guidRow);
        }
        // The role row is left without an ACCOUNT_ID here; only a help desk technician with a
        // positive role id gets one.
        if (isHDT && roleId != null && roleId > 0) {
            Row roleRow = new Row("AaaAuthorizedRole");
            roleRow.set("ROLE_ID", roleId);
            dataObject.addRow(roleRow);
        }
    }

    private static String value(Properties props, String key) {
        // Absent, empty and "-" all count as no value.
        String value = props.getProperty(key);
        return value == null || value.isEmpty() || value.equals("-") ? null : value;
    }

    /**
     * The product roles of each login per domain, as login id to (domain name to role names,
     * comma separated). Logins in directUserList are read from the roles set on them directly,
     * the others from the roles they hold in effect; logins without roles have no entry.
     */
    public static Hashtable getRoleListForHDT(Long[] loginIds, AdventNetResourceBundle rb, ArrayList directUserList) {
        Hashtable loginIdVsDomainRoles = new Hashtable();
        if (loginIds == null || loginIds.length == 0) {
            return loginIdVsDomainRoles;
        }
        try {
            ArrayList<Long> direct = new ArrayList<Long>();
            ArrayList<Long> inDirect = new ArrayList<Long>();
            for (Long id : loginIds) {
                // With no directUserList every login is read from its roles in force.
                if (directUserList != null && directUserList.contains(id)) {
                    direct.add(id);
                } else {
                    inDirect.add(id);
                }
            }
            Criteria criteria = null;
            // Direct logins are matched on USER_DATA rows and the others on RESULT_DATA rows, in
            // one query joined by OR; loginIds is not empty here, so at least one side is set.
            if (!inDirect.isEmpty()) {
                criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), inDirect.toArray(new Long[0]), QueryConstants.IN)
                        .and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, QueryConstants.EQUAL));
            }
            if (!direct.isEmpty()) {
                Criteria directCriteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), direct.toArray(new Long[0]), QueryConstants.IN)
                        .and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, QueryConstants.EQUAL));
                criteria = criteria == null ? directCriteria : criteria.or(directCriteria);
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
            query.addJoin(new Join("ADMPUsersRoleMapping", "ADMPRoles", new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "*"));
            query.addSelectColumn(Column.getColumn("ADMPRoles", "*"));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator rows = dataObject.getRows("ADMPUsersRoleMapping");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // Looked up among the rows already fetched, not in the database.
                Row roleRow = dataObject.getRow("ADMPRoles", new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"), row.get("ADMP_ROLE_ID"), QueryConstants.EQUAL));
                if (roleRow == null || roleRow.get("ADMP_ROLE_NAME") == null) {
                    continue;
                }
                String roleName = rb != null ? rb.getString((String) roleRow.get("ADMP_ROLE_NAME")) : (String) roleRow.get("ADMP_ROLE_NAME");
                Object loginId = row.get("LOGIN_ID");
                Object domain = row.get("ADMP_DOMAIN_NAME");
                // Keyed by LOGIN_ID as the row gives it; getAvailableTechnicianDetails looks
                // entries up with a Long.
                Hashtable domainVsRoles = (Hashtable) loginIdVsDomainRoles.get(loginId);
                if (domainVsRoles == null) {
                    domainVsRoles = new Hashtable();
                    loginIdVsDomainRoles.put(loginId, domainVsRoles);
                }
                // Hashtable takes no null key, so a row without a domain is kept under "".
                String key = domain == null ? "" : domain.toString();
                String current = (String) domainVsRoles.get(key);
                if (current == null) {
                    domainVsRoles.put(key, roleName);
                } else if (!Arrays.asList(current.split(", ")).contains(roleName)) {
                    domainVsRoles.put(key, current + ", " + roleName);
                }
            }
        } catch (Exception e) {
            // A failure returns what was gathered so far.
            LOGGER.log(Level.WARNING, "Could not read the roles of " + Arrays.toString(loginIds), e);
        }
        return loginIdVsDomainRoles;
    }

    /**
     * The roles chosen per domain, as domain name to a list of role ids. With more domains
     * licensed (AddOus) every configured domain that was chosen gets its roles; otherwise only
     * the technician's domain.
     */
    public static Hashtable getDomainVsRoleId(String domainName, String[] configuredDomains, org.json.JSONObject domainVsRoleID) {
        Hashtable domainVsRoleId = new Hashtable();
        List<String> domains = new ArrayList<String>();
        // With AddOus every configured domain is a candidate and domainName is ignored; without it
        // only domainName, and a null one gives an empty table.
        if (LicenseMgr.getInstance().isModuleLicensed("AddOus")) {
            if (configuredDomains != null) {
                domains.addAll(Arrays.asList(configuredDomains));
            }
        } else if (domainName != null) {
            domains.add(domainName);
        }
        for (String domain : domains) {
            ArrayList<Long> roleIds = new ArrayList<Long>();
            Object roles = domainVsRoleID == null ? null : domainVsRoleID.opt(domain);
            // Ids are read through toString, so numbers and numeric text both work and a repeated
            // id is kept once; text that is not a number throws.
            if (roles instanceof org.json.JSONArray) {
                org.json.JSONArray array = (org.json.JSONArray) roles;
                for (int i = 0; i < array.length(); i++) {
                    Long roleId = Long.valueOf(array.get(i).toString());
                    if (!roleIds.contains(roleId)) {
                        roleIds.add(roleId);
                    }
                }
            } else if (roles != null && !roles.toString().isEmpty()) {
                roleIds.add(Long.valueOf(roles.toString()));
            }
            // A domain without roles is dropped unless it is the only candidate, which then maps
            // to an empty list: an unchosen domain among three is left out, a sole domain never
            // is.
            if (!roleIds.isEmpty() || domains.size() == 1) {
                domainVsRoleId.put(domain, roleIds);
            }
        }
        return domainVsRoleId;
    }

    // ------------------------------------------------------------------ technician state

    /**
     * An active technician: the login holds at least one technician role in some domain and its
     * account is neither deactivated nor forced out.
     */
    public static boolean isTechnician(Long loginId) {
        if (loginId == null) {
            return false;
        }
        try {
            // Both must hold; any failure answers false.
            return hasTechRoleIds(new String[]{loginId.toString()}) && !HelpdeskUtil.isDisabledHDT(loginId);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not check technician " + loginId, e);
            return false;
        }
    }

    /**
     * An enabled help desk technician of either kind: the account holds the Administrator or
     * SdpUser role and is neither deactivated nor forced out.
     */
    public static boolean isEnabledHDT(String loginId) {
        if (loginId == null || loginId.trim().isEmpty()) {
            return false;
        }
        try {
            // An id that is not a number is caught and answers false.
            Long id = Long.valueOf(loginId.trim());
            return HelpdeskUtil.isHDT(id) && !HelpdeskUtil.isDisabledHDT(id);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not check technician " + loginId, e);
            return false;
        }
    }

    /**
     * Whether the roles chosen per domain (lists of role ids) include a technician role.
     */
    public static boolean hasTechRoleIds(Hashtable domainVsRoleId) {
        if (domainVsRoleId == null) {
            return false;
        }
        for (Object roles : domainVsRoleId.values()) {
            // A value may be a collection of ids or one id.
            Collection roleIds = roles instanceof Collection ? (Collection) roles : Arrays.asList(roles);
            for (Object roleId : roleIds) {
                // Ids are read through toString; one that is not a number throws
                // NumberFormatException to the caller.
                if (roleId != null && isTechnicianRole(Long.valueOf(roleId.toString()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether any of the logins holds a technician role in some domain.
     */
    public static boolean hasTechRoleIds(String[] loginIds) {
        if (loginIds == null || loginIds.length == 0) {
            return false;
        }
        try {
            // A login id that is not a number makes the whole check false.
            Long[] ids = new Long[loginIds.length];
            for (int i = 0; i < loginIds.length; i++) {
                ids[i] = Long.valueOf(loginIds[i].trim());
            }
            // No TYPE_OF_DATA condition: a technician role in user, group or result data counts
            // alike.
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), ids, QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), NON_TECHNICIAN_ROLE_IDS.toArray(), QueryConstants.NOT_IN));
            return DBUtil.hasRow("ADMPUsersRoleMapping", criteria);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the roles of " + Arrays.toString(loginIds), e);
            return false;
        }
    }

    private static boolean isTechnicianRole(Long roleId) {
        // Any role not listed in NON_TECHNICIAN_ROLE_IDS counts, including roles added later.
        return !NON_TECHNICIAN_ROLE_IDS.contains(roleId);
    }

    /**
     * Gives the login's account the authorized role its product roles call for: Administrator
     * with a technician role, SdpUser with only service desk roles. The other of the two is
     * taken away.
     */
    public static void manageAccountRole(Long loginId) throws Exception {
        // A login without an account is left alone.
        Long accountId = getAccountId(loginId);
        if (accountId == null) {
            return;
        }
        Long adminRoleId = AuthUtil.getRoleId("Administrator");
        Long sdpRoleId = AuthUtil.getRoleId("SdpUser");
        boolean isTech = hasTechRoleIds(new String[]{loginId.toString()});
        Long keep = isTech ? adminRoleId : sdpRoleId;
        Long drop = isTech ? sdpRoleId : adminRoleId;
        // A login with neither a technician role nor any role besides self-service keeps its
        // authorized roles as they are: holding only the self-service role, it gets neither
        // Administrator nor SdpUser.
        if (!isTech && !hasAnyRole(loginId)) {
            return;
        }
        DataObject dataObject = CommonUtil.getPersistence().get("AaaAuthorizedRole",
                new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        // Remembered so that an account already holding the role does not get a second row.
        boolean hasKeep = false;
        Iterator rows = dataObject.getRows("AaaAuthorizedRole");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object roleId = row.get("ROLE_ID");
            if (keep != null && keep.equals(roleId)) {
                hasKeep = true;
            }
        }
        // Only the other of the two roles is removed; any further authorized roles stay.
        if (drop != null) {
            dataObject.deleteRows("AaaAuthorizedRole", new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), drop, QueryConstants.EQUAL));
        }
        if (!hasKeep && keep != null) {
            Row row = new Row("AaaAuthorizedRole");
            row.set("ACCOUNT_ID", accountId);
            row.set("ROLE_ID", keep);
            dataObject.addRow(row);
        }
        // Saves the removal and the addition in one update.
        CommonUtil.getPersistence().update(dataObject);
    }

    private static boolean hasAnyRole(Long loginId) throws Exception {
        return DBUtil.hasRow("ADMPUsersRoleMapping", new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), DelegationUtil.SELF_SERVICE_ROLE_ID, QueryConstants.NOT_EQUAL)));
    }

    // ------------------------------------------------------------------ self-service users

    private static Criteria selfServiceCriteria(String loginName, String domainFlatName) {
        // 0 when the user has no login; both callers test for that first.
        Long loginId = getAvailableAccountLoginId(loginName, domainFlatName);
        return new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), DelegationUtil.SELF_SERVICE_ROLE_ID, QueryConstants.EQUAL));
    }

    /**
     * Whether the domain user's login holds the self-service role.
     */
    public static boolean isSelfServiceUser(String loginName, String domainFlatName) {
        try {
            Long loginId = getAvailableAccountLoginId(loginName, domainFlatName);
            // The login is checked first, so an unknown user costs no second query.
            return loginId != null && loginId != 0L && DBUtil.hasRow("ADMPUsersRoleMapping", selfServiceCriteria(loginName, domainFlatName));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not check self-service user " + loginName, e);
            return false;
        }
    }

    /**
     * Takes the self-service role from the domain user's login, before it becomes a technician
     * or a requester.
     */
    public static void removeSelfServiceRole(String loginName, String domainFlatName) {
        try {
            Long loginId = getAvailableAccountLoginId(loginName, domainFlatName);
            if (loginId == null || loginId == 0L) {
                return;
            }
            // Deletes straight in the database, not through a data object.
            CommonUtil.getPersistence().delete(selfServiceCriteria(loginName, domainFlatName));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not remove the self-service role of " + loginName, e);
        }
    }

    // ------------------------------------------------------------------ delegation rows

    /**
     * Replaces the login's role rows of this kind of data (user, group or result data) with
     * one row per domain and role, carrying the domain's credential and the append-groups choice.
     */
    public static void setRolesForUser(Long loginId, Hashtable domainVsRoleId, String appendGroups, Hashtable domainVsCredential, DataObject dataObject, Integer typeOfData) throws Exception {
        // Removes the matching rows held in dataObject, of this kind of data only; a null
        // domainVsRoleId leaves the login without rows of this kind.
        dataObject.deleteRows("ADMPUsersRoleMapping", new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL)));
        if (domainVsRoleId == null) {
            return;
        }
        for (Object domain : domainVsRoleId.keySet()) {
            Object roles = domainVsRoleId.get(domain);
            // A value may be a collection of ids or one id.
            Collection roleIds = roles instanceof Collection ? (Collection) roles : Arrays.asList(roles);
            // USER_CREDENTIAL is null for a domain missing from domainVsCredential.
            Object credential = domainVsCredential == null ? null : domainVsCredential.get(domain);
            for (Object roleId : roleIds) {
                if (roleId == null) {
                    continue;
                }
                Row row = new Row("ADMPUsersRoleMapping");
                row.set("LOGIN_ID", loginId);
                row.set("ADMP_DOMAIN_NAME", domain);
                row.set("ADMP_ROLE_ID", Long.valueOf(roleId.toString()));
                row.set("USER_CREDENTIAL", credential);
                // A null choice is stored as "false".
                row.set("APPEND_GROUPS", appendGroups == null ? "false" : appendGroups);
                row.set("TYPE_OF_DATA", typeOfData);
                dataObject.addRow(row);
            }
        }
    }

    /**
     * Replaces the login's role and OU rows of this kind of data with the role sets of the given
     * ids (delegation groups, or the login itself), as read per domain by ADMPGroupDelegationUtil
     * (domain name to APPEND_GROUPS, USER_CREDENTIAL and USER_DATA / GROUP_DATA, each id to
     * role_set, ou_set and exclude_ou_set). Every role set becomes one ROLE_OU_MAPPING_ID that ties
     * its roles to its OUs.
     */
    public static void setRolesForUserWithOUMapping(Long loginId, List idList, DataObject dataObject, Hashtable domainVsRoleData, Integer typeOfData) throws Exception {
        // Role and OU rows are both cleared, since each ROLE_OU_MAPPING_ID ties rows of the two
        // tables.
        for (String table : new String[]{"ADMPUsersRoleMapping", "ADMPUsersOUMapping"}) {
            dataObject.deleteRows(table, new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(table, "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL)));
        }
        if (domainVsRoleData == null || idList == null) {
            return;
        }
        // Counts across all domains, data keys and ids of this call, so every set gets its own id
        // from 1: two domains with one set each give 1 and 2.
        long mappingId = 0;
        for (Object key : domainVsRoleData.keySet()) {
            Object value = domainVsRoleData.get(key);
            if (!(value instanceof Hashtable)) {
                continue;
            }
            String domainName = (String) key;
            Hashtable domainData = (Hashtable) value;
            String appendGroups = domainData.get("APPEND_GROUPS") == null ? "false" : (String) domainData.get("APPEND_GROUPS");
            // Missing values default to "false" for append groups but "true" for the credential.
            String credential = domainData.get("USER_CREDENTIAL") == null ? "true" : (String) domainData.get("USER_CREDENTIAL");
            for (String dataKey : new String[]{"USER_DATA", "GROUP_DATA"}) {
                Hashtable idVsData = (Hashtable) domainData.get(dataKey);
                if (idVsData == null) {
                    continue;
                }
                for (Object id : idList) {
                    Hashtable data = (Hashtable) idVsData.get(id);
                    if (data == null) {
                        continue;
                    }
                    ArrayList roleSets = (ArrayList) data.get("role_set");
                    ArrayList ouSets = (ArrayList) data.get("ou_set");
                    ArrayList excludeOuSets = (ArrayList) data.get("exclude_ou_set");
                    // A null or empty role set is skipped without taking an id.
                    for (int i = 0; roleSets != null && i < roleSets.size(); i++) {
                        if (roleSets.get(i) == null || ((ArrayList) roleSets.get(i)).isEmpty()) {
                            continue;
                        }
                        mappingId++;
                        for (Object roleId : (ArrayList) roleSets.get(i)) {
                            Row row = new Row("ADMPUsersRoleMapping");
                            row.set("LOGIN_ID", loginId);
                            row.set("ADMP_DOMAIN_NAME", domainName);
                            row.set("ADMP_ROLE_ID", Long.valueOf(roleId.toString()));
                            row.set("USER_CREDENTIAL", credential);
                            row.set("APPEND_GROUPS", appendGroups);
                            row.set("TYPE_OF_DATA", typeOfData);
                            row.set("ROLE_OU_MAPPING_ID", mappingId);
                            dataObject.addRow(row);
                        }
                        // The OU set at the role set's position, and within it the exclude-child
                        // flag at each OU's position; a shorter list leaves the set without OUs or
                        // the OU without a flag.
                        ArrayList ous = ouSets == null || i >= ouSets.size() ? null : (ArrayList) ouSets.get(i);
                        ArrayList excludeOus = excludeOuSets == null || i >= excludeOuSets.size() ? null : (ArrayList) excludeOuSets.get(i);
                        for (int j = 0; ous != null && j < ous.size(); j++) {
                            String ouDN = (String) ous.get(j);
                            Row row = new Row("ADMPUsersOUMapping");
                            row.set("LOGIN_ID", loginId);
                            row.set("OBJECT_GUID", OUUtil.getOUGUIDFromDN(ouDN, domainName));
                            row.set("OU_DISTINGUISHED_NAME", ouDN);
                            row.set("DOMAIN_NAME", domainName);
                            row.set("IS_EXCLUDE_CHILD_OU", excludeOus == null || j >= excludeOus.size() ? null : excludeOus.get(j));
                            row.set("TYPE_OF_DATA", typeOfData);
                            row.set("ROLE_OU_MAPPING_ID", mappingId);
                            dataObject.addRow(row);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the login's share rows of this kind of data with the shares of the given
     * delegation groups; each share path once, with the GUID of its first row.
     */
    public static void updateShareList(Long loginId, Long[] groupIds, DataObject dataObject, Integer typeOfData) throws Exception {
        // Cleared even when no group is given, which leaves the login without shares of this kind.
        dataObject.deleteRows("ADMPUsersShareMap", new Criteria(Column.getColumn("ADMPUsersShareMap", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ADMPUsersShareMap", "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL)));
        if (groupIds == null || groupIds.length == 0) {
            return;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPGroupShareMap"));
        // A null table name with "*" selects every column.
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("ADMPGroupShareMap", "GROUP_ID"), groupIds, QueryConstants.IN));
        DataObject shares = CommonUtil.getPersistence().get(query);
        Set<String> added = new HashSet<String>();
        Iterator rows = shares.getRows("ADMPGroupShareMap");
        while (rows.hasNext()) {
            Row share = (Row) rows.next();
            String path = (String) share.get("SHARE_PATH");
            // The first row read for a path supplies the GUID; later rows with the same path are
            // skipped.
            if (path == null || !added.add(path)) {
                continue;
            }
            Row row = new Row("ADMPUsersShareMap");
            row.set("LOGIN_ID", loginId);
            row.set("OBJECT_GUID", share.get("OBJECT_GUID"));
            row.set("SHARE_PATH", path);
            row.set("TYPE_OF_DATA", typeOfData);
            dataObject.addRow(row);
        }
    }

    /**
     * Adds to dataObject the orchestration templates (the keys of templates are template ids)
     * delegated to the login for this kind of data, each template once; called once per
     * delegation group, so the templates of all groups add up.
     */
    public static void updateOrchestrationTemplateSelection(Long loginId, org.json.JSONObject templates, Integer typeOfData, DataObject dataObject) throws Exception {
        // Nothing is removed here; callers clear the old rows first.
        if (templates == null || templates.length() == 0) {
            return;
        }
        Iterator keys = templates.keys();
        while (keys.hasNext()) {
            // Keys must be numeric text; anything else throws.
            Long templateId = Long.valueOf(keys.next().toString());
            Criteria criteria = new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            // Looked up in dataObject, so a template added by an earlier group's call is not added
            // twice.
            if (dataObject.getRow("FcHDTtoTemplateMapping", criteria) != null) {
                continue;
            }
            Row row = new Row("FcHDTtoTemplateMapping");
            row.set("LOGIN_ID", loginId);
            row.set("TYPE_OF_DATA", typeOfData);
            row.set("TEMPLATE_ID", templateId);
            dataObject.addRow(row);
        }
    }

    /**
     * Turns the account details read by HelpdeskUtil.getWAADAccountDetails (account name to
     * isWaadAccountSelected, iamAppId, WaadDomainId, WaadSelectedDomainsHash, TotalWaadDomainCount,
     * ApplyOURestriction, SelectedLicenseServiceHash and SelectedLicenseServiceCountHash) into the
     * form updateWaadAccountsAndLicenses stores (waadDomainId, iamAppId, totalDomainCount,
     * waadDomainList, applyOURestriction, licenseDetails), for the selected accounts only. An
     * entry already in the stored form is kept as it is.
     */
    public static Hashtable getWaadAccountsVsDetails(Hashtable accountVsDetails) {
        Hashtable waadAccountsVsDetails = new Hashtable();
        if (accountVsDetails == null) {
            return waadAccountsVsDetails;
        }
        for (Object account : accountVsDetails.keySet()) {
            Hashtable readDetails = (Hashtable) accountVsDetails.get(account);
            // An entry already in the stored form passes through, so converting a table twice
            // changes nothing.
            if (readDetails.containsKey("waadDomainId")) {
                waadAccountsVsDetails.put(account, readDetails);
                continue;
            }
            // Only Boolean.TRUE selects; the text "true" does not.
            if (!Boolean.TRUE.equals(readDetails.get("isWaadAccountSelected"))) {
                continue;
            }
            Hashtable details = new Hashtable();
            details.put("waadDomainId", readDetails.get("WaadDomainId"));
            details.put("iamAppId", readDetails.get("iamAppId"));
            Object total = readDetails.get("TotalWaadDomainCount");
            int totalDomainCount = total == null ? 0 : ((Number) total).intValue();
            details.put("totalDomainCount", totalDomainCount);
            details.put("applyOURestriction", Boolean.TRUE.equals(readDetails.get("ApplyOURestriction")));
            // With no total there is no domain list, which updateWaadAccountsAndLicenses stores as
            // "All Domains".
            if (totalDomainCount > 0) {
                org.json.JSONArray waadDomainList = new org.json.JSONArray();
                Hashtable domainVsSelected = (Hashtable) readDetails.get("WaadSelectedDomainsHash");
                if (domainVsSelected != null) {
                    for (Object domain : domainVsSelected.keySet()) {
                        if (Boolean.TRUE.equals(domainVsSelected.get(domain))) {
                            waadDomainList.put(domain);
                        }
                    }
                }
                details.put("waadDomainList", waadDomainList);
            }
            Hashtable skuVsServices = (Hashtable) readDetails.get("SelectedLicenseServiceHash");
            if (skuVsServices != null) {
                Hashtable skuVsCounts = (Hashtable) readDetails.get("SelectedLicenseServiceCountHash");
                Hashtable licenseDetails = new Hashtable();
                for (Object sku : skuVsServices.keySet()) {
                    Hashtable counts = skuVsCounts == null ? null : (Hashtable) skuVsCounts.get(sku);
                    // A SKU with all services selected is stored as the text "All Services"
                    // instead of a list.
                    if (counts != null && Boolean.TRUE.equals(counts.get("AllServicesSelected"))) {
                        licenseDetails.put(sku, "All Services");
                        continue;
                    }
                    org.json.JSONArray services = new org.json.JSONArray();
                    Hashtable serviceVsSelected = (Hashtable) skuVsServices.get(sku);
                    for (Object service : serviceVsSelected.keySet()) {
                        if (Boolean.TRUE.equals(serviceVsSelected.get(service))) {
                            services.put(service);
                        }
                    }
                    // Chosen services as JSON array text, for instance ["s1","s2"]; none chosen
                    // gives "[]".
                    licenseDetails.put(sku, services.toString());
                }
                details.put("licenseDetails", licenseDetails);
            }
            waadAccountsVsDetails.put(account, details);
        }
        return waadAccountsVsDetails;
    }

    /**
     * Replaces in dataObject the cloud accounts (Office 365 and G Suite) delegated to a login
     * (objectType "User", rows of this kind of data) or to a delegation group (objectType "Group",
     * whose tables have no kind of data): per account its mapping row, its domains ("All Domains"
     * when the account has no domain list or every domain is chosen, else the JSON array of the
     * chosen ones) with the OU restriction choice, and per licence SKU the services.
     */
    public static void updateWaadAccountsAndLicenses(Long id, Hashtable waadAccountsVsDetails, DataObject dataObject, Integer typeOfData, String objectType) throws Exception {
        boolean isGroup = "Group".equalsIgnoreCase(objectType);
        String accountTable = isGroup ? "ADMPGroupWAADAccountMapping" : "ADMPUsersWAADAccountMapping";
        String detailsTable = isGroup ? "ADMPGroupWAADAccDetailsMapping" : "ADMPUsersWAADAccDetailsMapping";
        String licenseTable = isGroup ? "ADMPGroupWAADLicenseServiceMapping" : "ADMPUsersWAADLicenseServiceMapping";
        String idColumn = isGroup ? "GROUP_ID" : "LOGIN_ID";
        // Group tables have no TYPE_OF_DATA column, so a group's rows go by GROUP_ID alone.
        for (String table : new String[]{accountTable, detailsTable, licenseTable}) {
            Criteria criteria = new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL);
            if (!isGroup) {
                criteria = criteria.and(new Criteria(Column.getColumn(table, "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL));
            }
            dataObject.deleteRows(table, criteria);
        }
        // A null table only clears the accounts.
        if (waadAccountsVsDetails == null) {
            return;
        }
        for (Object account : waadAccountsVsDetails.keySet()) {
            Hashtable details = (Hashtable) waadAccountsVsDetails.get(account);
            Object waadDomainId = details.get("waadDomainId");

            Row accountRow = newWaadRow(accountTable, idColumn, id, isGroup, typeOfData, account, waadDomainId);
            accountRow.set("IAM_APP_ID", details.get("iamAppId"));
            dataObject.addRow(accountRow);

            Object total = details.get("totalDomainCount");
            int totalDomainCount = total == null ? 0 : ((Number) total).intValue();
            org.json.JSONArray waadDomainList = (org.json.JSONArray) details.get("waadDomainList");
            // "All Domains" when there is neither a list nor a total, or the list holds at least
            // the total: total 3 with 3 chosen gives "All Domains", with 2 the array of those 2. A
            // list with total 0 is stored as that list, and a total with no list as "[]".
            String domains = (waadDomainList == null && totalDomainCount == 0) || (waadDomainList != null && totalDomainCount > 0 && waadDomainList.length() >= totalDomainCount)
                    ? "All Domains" : (waadDomainList == null ? new org.json.JSONArray() : waadDomainList).toString();
            Row detailsRow = newWaadRow(detailsTable, idColumn, id, isGroup, typeOfData, account, waadDomainId);
            detailsRow.set("WAAD_DOMAINS", domains);
            detailsRow.set("APPLY_OU_RESTRICTION", Boolean.TRUE.equals(details.get("applyOURestriction")));
            dataObject.addRow(detailsRow);

            Hashtable licenseDetails = (Hashtable) details.get("licenseDetails");
            if (licenseDetails == null) {
                continue;
            }
            for (Object sku : licenseDetails.keySet()) {
                Row licenseRow = newWaadRow(licenseTable, idColumn, id, isGroup, typeOfData, account, waadDomainId);
                licenseRow.set("WAAD_ACC_SKU_ID", sku);
                licenseRow.set("SERVICES", licenseDetails.get(sku));
                dataObject.addRow(licenseRow);
            }
        }
    }

    private static Row newWaadRow(String table, String idColumn, Long id, boolean isGroup, Integer typeOfData, Object account, Object waadDomainId) {
        Row row = new Row(table);
        row.set(idColumn, id);
        if (!isGroup) {
            row.set("TYPE_OF_DATA", typeOfData);
        }
        row.set("WAAD_TENANT_ID", account);
        row.set("WAAD_DOMAIN_ID", waadDomainId);
        return row;
    }

    /**
     * Replaces the login's group-data advanced settings with those of its delegation groups: a
     * setting is on when any of the groups has it on.
     */
    public static void updateAdvancedSettings(List<Long> groupIdList, Long loginId, DataObject dataObject) throws Exception {
        // Only group-data settings are replaced; settings of other kinds stay.
        dataObject.deleteRows(DelegationUtil.ADMP_USERS_ADVANCED_SETTINGS, new Criteria(Column.getColumn(DelegationUtil.ADMP_USERS_ADVANCED_SETTINGS, "LOGIN_ID"), loginId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(DelegationUtil.ADMP_USERS_ADVANCED_SETTINGS, "TYPE_OF_DATA"), DelegationUtil.GROUP_DATA, QueryConstants.EQUAL)));
        if (groupIdList == null || groupIdList.isEmpty()) {
            return;
        }
        Hashtable settingVsValue = new Hashtable();
        for (Long groupId : groupIdList) {
            Hashtable groupSettings = ADMPGroupDelegationUtil.getAdvancedSettings(groupId);
            for (Object setting : groupSettings.keySet()) {
                // Once any group has a setting on, it stays on: off in group A and on in group B
                // gives "true". A setting no group has gets no row.
                boolean value = Boolean.TRUE.equals(groupSettings.get(setting)) || Boolean.TRUE.equals(settingVsValue.get(setting));
                settingVsValue.put(setting, value);
            }
        }
        for (Object setting : settingVsValue.keySet()) {
            Row row = new Row(DelegationUtil.ADMP_USERS_ADVANCED_SETTINGS);
            row.set("LOGIN_ID", loginId);
            row.set("SETTING_NAME", setting);
            // Stored as the text "true" or "false".
            row.set("SETTING_VAL", String.valueOf(settingVsValue.get(setting)));
            row.set("TYPE_OF_DATA", DelegationUtil.GROUP_DATA);
            dataObject.addRow(row);
        }
    }

    /** Module and action keys of the layout details, with the template category of each. */
    private static final Object[][] LAYOUT_CATEGORIES = {
        {"user", "creation", FcExecuteActionConstants.userCreationTemplateCategoryId},
        {"user", "modification", FcExecuteActionConstants.userModificationTemplateCategoryId},
        {"contact", "creation", FcExecuteActionConstants.contactCreationTemplateCategoryId},
        {"contact", "modification", FcExecuteActionConstants.contactModificationTemplateCategoryId},
        {"computer", "creation", FcExecuteActionConstants.computerCreationTemplateCategoryId},
        {"computer", "modification", FcExecuteActionConstants.computerModificationTemplateCategoryId},
        {"group", "creation", FcExecuteActionConstants.groupCreationTemplateCategoryId},
        {"group", "modification", FcExecuteActionConstants.groupModificationTemplateCategoryId},
        {"OU", "creation", FcExecuteActionConstants.ouCreationTemplateCategoryId},
        {"OU", "modification", FcExecuteActionConstants.ouModificationTemplateCategoryId},
        {"dlGroup", "creation", FcExecuteActionConstants.dlGroupCreationTemplateCategoryId},
        {"shared", "creation", FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId},
        {"shared", "modification", FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId},
        {"linked", "creation", FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId},
        {"room", "creation", FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId},
        {"room", "modification", FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId},
        {"equipment", "creation", FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId},
        {"equipment", "modification", FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId}
    };

    /**
     * Replaces the login's layouts of this kind of data with templateDetails (per module and
     * action: isAllSelected, layoutList, defaultLayoutId), the technician side of
     * TechnicianGroupHandler.updateTemplateForGroup: per template category the all-layouts
     * choice (a selection holding every layout counts as all) and the chosen layouts of the
     * configured domains, marking the default ones. Returns template category id to its layout
     * details.
     */
    public static HashMap updateTemplateForTech(String templateDetails, Long loginId, DataObject dataObject, String[] configuredDomainName, Integer typeOfData) throws Exception {
        HashMap modulesLayoutDetailsJsonObj = new HashMap();
        org.json.JSONObject layoutDetailsJsonObj = new org.json.JSONObject(templateDetails);
        ArrayList<String> configuredDomainList = configuredDomainName == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(configuredDomainName));
        Hashtable<Long, String> layoutIdVsDomainName = FcLayoutUtil.getLayoutIdVsDomainName();
        // Each entry of LAYOUT_CATEGORIES names the module and action keys of templateDetails and
        // the category id; a key missing from templateDetails makes getJSONObject throw.
        for (Object[] category : LAYOUT_CATEGORIES) {
            Long templateCategoryId = (Long) category[2];
            org.json.JSONObject layoutDetailsObj = layoutDetailsJsonObj.getJSONObject((String) category[0]).getJSONObject((String) category[1]);
            if (!layoutDetailsObj.getBoolean("isAllSelected")) {
                // The built-in administrator's layouts serve as the full list to compare against.
                ArrayList<Properties> layoutList = FcTemplateAuthorization.getLayoutsForHDT(templateCategoryId, DelegationUtil.ADMIN_LOGIN_ID,
                        configuredDomainName, "", "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID");
                ArrayList<Long> allLayoutIds = new ArrayList<Long>();
                for (Properties prop : layoutList) {
                    allLayoutIds.add(Long.parseLong(prop.get("LAYOUT_ID").toString()));
                }
                int totalSize = allLayoutIds.size();
                org.json.JSONArray jsonLayoutsList = layoutDetailsObj.getJSONArray("layoutList");
                ArrayList<Long> selectedLayoutIds = new ArrayList<Long>();
                for (int i = 0; i < jsonLayoutsList.length(); i++) {
                    selectedLayoutIds.add(Long.parseLong(jsonLayoutsList.getJSONObject(i).get("layoutId").toString()));
                }
                // Keeps the available layouts that were chosen; when that is all of them the
                // choice becomes all: 5 of 5 does, 4 of 5 does not. With no layout available, 0
                // equals 0 and the choice also becomes all.
                allLayoutIds.retainAll(selectedLayoutIds);
                if (totalSize == allLayoutIds.size()) {
                    layoutDetailsObj.put("isAllSelected", true);
                }
            }
            boolean isAllSelected = layoutDetailsObj.getBoolean("isAllSelected");

            Criteria categoryCriteria = new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("FcHDTtoAllLayoutMapping", "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL));
            // One all-layouts row per login, category and kind of data: the old one is removed
            // before the new one goes in.
            dataObject.deleteRows("FcHDTtoAllLayoutMapping", categoryCriteria);
            Row allRow = new Row("FcHDTtoAllLayoutMapping");
            allRow.set("LOGIN_ID", loginId);
            allRow.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
            allRow.set("IS_ALL_SELECTED", isAllSelected);
            allRow.set("TYPE_OF_DATA", typeOfData);
            dataObject.addRow(allRow);

            dataObject.deleteRows("FcHDTtoLayoutMapping", new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL)));

            // A default layout of no domain stands alone; otherwise the defaults of the configured domains.
            ArrayList<Long> defaultLayoutIds = new ArrayList<Long>();
            // Read as text, so both "12" and "[12,14]" parse; brackets are stripped and empty
            // pieces skipped.
            String defaultLayoutIdStr = layoutDetailsObj.optString("defaultLayoutId", "");
            for (String id : defaultLayoutIdStr.replace("[", "").replace("]", "").split(",")) {
                if (id.trim().equals("")) {
                    continue;
                }
                Long layoutId = Long.parseLong(id.trim());
                String domainName = layoutIdVsDomainName.get(layoutId);
                // A default of no domain replaces any defaults gathered before it and ends the
                // scan.
                if (domainName == null || domainName.equals("")) {
                    defaultLayoutIds = new ArrayList<Long>();
                    defaultLayoutIds.add(layoutId);
                    break;
                } else if (configuredDomainList.contains(domainName)) {
                    defaultLayoutIds.add(layoutId);
                }
            }

            ArrayList<Long> layoutIds = new ArrayList<Long>();
            if (!isAllSelected) {
                org.json.JSONArray layoutsList = layoutDetailsObj.getJSONArray("layoutList");
                for (int i = 0; i < layoutsList.length(); i++) {
                    layoutIds.add(layoutsList.getJSONObject(i).getLong("layoutId"));
                }
            } else {
                // With all layouts chosen only the default layouts get rows, so that
                // IS_DEFAULT_LAYOUT is kept.
                layoutIds.addAll(defaultLayoutIds);
            }
            for (Long layoutId : layoutIds) {
                String domainName = layoutIdVsDomainName.get(layoutId);
                // Layouts of domains outside the configured ones are skipped; a layout of no
                // domain always stays.
                if (domainName == null || domainName.equals("") || configuredDomainList.contains(domainName)) {
                    Row row = new Row("FcHDTtoLayoutMapping");
                    row.set("LOGIN_ID", loginId);
                    row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
                    row.set("LAYOUT_ID", layoutId);
                    row.set("IS_DEFAULT_LAYOUT", defaultLayoutIds.contains(layoutId));
                    row.set("DOMAIN_NAME", domainName);
                    row.set("TYPE_OF_DATA", typeOfData);
                    dataObject.addRow(row);
                }
            }
            // Holds the details as changed above, so a selection counted as all reaches the audit
            // that way.
            modulesLayoutDetailsJsonObj.put(templateCategoryId, layoutDetailsObj);
        }

        // Only when the parameter is "true" and the details hold "bulkmodification": the rows of
        // every bulk category of this kind are replaced, and each chosen layout is marked default.
        if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("BULK_MGMT_FIELD_CUSTOMIZATION")) && layoutDetailsJsonObj.has("bulkmodification")) {
            dataObject.deleteRows("FcHDTtoLayoutMapping", new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TEMPLATE_CATEGORY_ID"), FcExecuteActionConstants.bumTemplateCategoryIds, QueryConstants.IN))
                    .and(new Criteria(Column.getColumn("FcHDTtoLayoutMapping", "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL)));
            org.json.JSONArray layoutsList = layoutDetailsJsonObj.getJSONObject("bulkmodification").optJSONArray("layoutList");
            for (int i = 0; layoutsList != null && i < layoutsList.length(); i++) {
                org.json.JSONObject layoutObject = layoutsList.getJSONObject(i);
                String domainName = layoutObject.has("domainName") ? layoutObject.getString("domainName") : null;
                if (domainName == null || domainName.equals("") || configuredDomainList.contains(domainName)) {
                    Row row = new Row("FcHDTtoLayoutMapping");
                    row.set("LOGIN_ID", loginId);
                    row.set("TEMPLATE_CATEGORY_ID", layoutObject.getLong("TEMPLATE_CATEGORY_ID"));
                    row.set("LAYOUT_ID", layoutObject.getLong("layoutId"));
                    row.set("IS_DEFAULT_LAYOUT", true);
                    // A layout without a domain leaves DOMAIN_NAME unset.
                    if (domainName != null) {
                        row.set("DOMAIN_NAME", domainName);
                    }
                    row.set("TYPE_OF_DATA", typeOfData);
                    dataObject.addRow(row);
                }
            }
        }
        return modulesLayoutDetailsJsonObj;
    }

    /**
     * Removes every orchestration template delegated to the login.
     */
    public static void deleteOrchestrationTemplateSelection(Long loginId) {
        try {
            // No TYPE_OF_DATA condition: the templates of every kind of data go, straight in the
            // database. A failure is only logged.
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to delete the orchestration templates of " + loginId, e);
        }
    }

    /**
     * Replaces the login's file server delegation of this kind of data: the all-servers choice,
     * the DFS servers, the file servers and the shares (a path below a server is a share, and
     * its server is delegated with it). With all servers chosen, no single server is listed.
     */
    public static void updateFileServer(Long loginId, Boolean isAllSelected, ArrayList<Properties> fileServerPropList, ArrayList<Properties> dfsServerPropList, DataObject dataObject, Integer typeOfData) throws Exception {
        // Null counts as not all.
        boolean all = Boolean.TRUE.equals(isAllSelected);
        for (String table : new String[]{"ADMPUserAllfileserverMap", "ADMPUsersDFSServerMap", "ADMPUsersFileServerMap", "ADMPUsersShareMap"}) {
            dataObject.deleteRows(table, new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(table, "TYPE_OF_DATA"), typeOfData, QueryConstants.EQUAL)));
        }
        // The all-servers row is written either way, holding the choice.
        Row allRow = new Row("ADMPUserAllfileserverMap");
        allRow.set("LOGIN_ID", loginId);
        allRow.set("IS_ALL_SELECTED", all);
        allRow.set("TYPE_OF_DATA", typeOfData);
        dataObject.addRow(allRow);
        // All servers chosen: no server, DFS or share row is added.
        if (all) {
            return;
        }
        Set<String> dfsGuids = new java.util.LinkedHashSet<String>();
        if (dfsServerPropList != null) {
            for (Properties dfs : dfsServerPropList) {
                String guid = (String) dfs.get("OBJECT_GUID");
                if (guid != null && dfsGuids.add(guid)) {
                    dataObject.addRow(serverRow("ADMPUsersDFSServerMap", loginId, guid, typeOfData));
                }
            }
        }
        Set<String> serverGuids = new HashSet<String>();
        Set<String> serversOfShares = new HashSet<String>();
        Set<String> shares = new java.util.LinkedHashSet<String>();
        if (fileServerPropList != null) {
            for (Properties fileServer : fileServerPropList) {
                // The path is read from the OBJECT_GUID entry.
                String path = (String) fileServer.get("OBJECT_GUID");
                if (path == null) {
                    continue;
                }
                ArrayList<String> parts = FileServerMgmtUtil.getSplittedFolderPath(path);
                // A path of more than one part is a share below a server; its server is collected
                // for the GUID lookup.
                if (parts.size() > 1) {
                    shares.add(path);
                    serversOfShares.add(parts.get(0));
                }
                String guid = (String) fileServer.get("SERVER_GUID");
                // A server listed twice gets one row.
                if (guid != null && serverGuids.add(guid)) {
                    dataObject.addRow(serverRow("ADMPUsersFileServerMap", loginId, guid, typeOfData));
                }
            }
        }
        if (shares.isEmpty()) {
            return;
        }
        // Keys are lower-case server names; both lookups below lower-case the name first.
        Hashtable guidToServer = ManageFileServerList.getGUIDForFileServers(new ArrayList(serversOfShares));
        for (String share : shares) {
            String server = FileServerMgmtUtil.getServerForFolder(share);
            Row row = new Row("ADMPUsersShareMap");
            row.set("LOGIN_ID", loginId);
            row.set("OBJECT_GUID", guidToServer.get(server.toLowerCase()));
            row.set("SHARE_PATH", share);
            row.set("TYPE_OF_DATA", typeOfData);
            dataObject.addRow(row);
        }
        // The servers of the shares are delegated too, unless already listed.
        for (String server : serversOfShares) {
            String guid = (String) guidToServer.get(server.toLowerCase());
            if (guid != null && serverGuids.add(guid)) {
                dataObject.addRow(serverRow("ADMPUsersFileServerMap", loginId, guid, typeOfData));
            }
        }
    }

    private static Row serverRow(String table, Long loginId, String guid, Integer typeOfData) {
        Row row = new Row(table);
        row.set("LOGIN_ID", loginId);
        row.set("OBJECT_GUID", guid);
        row.set("TYPE_OF_DATA", typeOfData);
        return row;
    }

    // ------------------------------------------------------------------ adding technicians

    /**
     * Associates an existing login with the technician side of the product: gives its account
     * the authorized role (when it has not got it yet) and adds, as data set on the user itself,
     * one role row per domain and role of domainVsRoleId (with the domain's credential choice from
     * domainVsCredential and the append-groups choice) and the OUs of ouList in domainName. Rows
     * already there are kept. The rows are saved with dataObject.
     */
    public static void associateADUser(Long roleId, DataObject dataObject, Long loginId, ArrayList ouList, Hashtable domainVsRoleId, String domainName,
            Hashtable domainVsCredential, Boolean appendGroups) throws Exception {
        Long accountId = getAccountId(loginId);
        // Added only for an existing account, a positive role id and a role not yet held, so
        // calling again adds no second row.
        if (accountId != null && roleId != null && roleId > 0 && !hasAAAAuthorizedId(accountId, roleId)) {
            Row roleRow = new Row("AaaAuthorizedRole");
            roleRow.set("ACCOUNT_ID", accountId);
            roleRow.set("ROLE_ID", roleId);
            dataObject.addRow(roleRow);
        }
        if (domainVsRoleId != null && !domainVsRoleId.isEmpty()) {
            Hashtable credentials = new Hashtable();
            for (Object domain : domainVsRoleId.keySet()) {
                Object credential = domainVsCredential == null ? null : domainVsCredential.get(domain);
                // A domain without a credential choice gets "true".
                credentials.put(domain, credential == null ? "true" : credential.toString());
            }
            // Stored as "true" or "false"; null counts as false.
            setRolesForUser(loginId, domainVsRoleId, String.valueOf(Boolean.TRUE.equals(appendGroups)), credentials, dataObject, DelegationUtil.USER_DATA);
        }
        if (ouList != null && !ouList.isEmpty() && domainName != null) {
            TechnicianDataHandler.addHDTOUMappingData(loginId, ouList, domainName, dataObject, DelegationUtil.USER_DATA);
        }
        // One update saves the authorized role, the role rows and the OU rows together.
        CommonUtil.getPersistence().update(dataObject);
    }

    /**
     * Makes the directory user with this DN (in the domain of domainProperties) a technician with
     * its own delegation: the roles per domain of domainVsRoleList (domain name to role ids), the
     * credential choice per domain of adminCredentials and the OUs of ouList in that domain. The
     * user gets a product login unless it has one; a self-service login loses that role. With
     * isAllSelected every layout and file server is delegated. With isCopyTechnician the caller
     * stores the rest of the delegation and works out the applied data itself. The password is
     * not stored: directory technicians sign in with their directory password. A request of the
     * parent product (isParentProductReq) is stored the same way; its caller audits it apart.
     * Returns the
     * LOGIN_ID; throws when the user is unknown, is a technician already or the licence has no
     * room for another technician.
     */
    public static Long addTechnician(String distinguishedName, String password, Hashtable domainVsRoleList, Hashtable adminCredentials, Properties domainProperties,
            ArrayList<String> ouList, boolean isHDT, AdventNetResourceBundle rb, Boolean isAllSelected, Boolean isCopyTechnician, String description,
            boolean isParentProductReq) throws Exception {
        // A null isExcludeChildOU selects the non OU based path of the method below.
        return addTechnician(distinguishedName, domainVsRoleList, adminCredentials, domainProperties, ouList, null, null, isHDT, rb, isAllSelected,
                isCopyTechnician, description);
    }

    /**
     * As addTechnician, under OU based delegation: the roles and the OUs form one role-to-OU set,
     * with the OUs of excludeOUList left out of the OUs and, with isExcludeChildOU, the child OUs
     * of every OU left out.
     */
    public static Long addTechnician(String distinguishedName, String password, Hashtable domainVsRoleList, Hashtable adminCredentials, Properties domainProperties,
            ArrayList<String> ouList, ArrayList<String> excludeOUList, boolean isExcludeChildOU, boolean isHDT, AdventNetResourceBundle rb,
            Boolean isAllSelected, Boolean isCopyTechnician, boolean isParentProductReq) throws Exception {
        // A non-null isExcludeChildOU selects the OU based path of the method below.
        return addTechnician(distinguishedName, domainVsRoleList, adminCredentials, domainProperties, ouList, excludeOUList, isExcludeChildOU, isHDT, rb,
                isAllSelected, isCopyTechnician, null);
    }

    private static Long addTechnician(String distinguishedName, Hashtable domainVsRoleList, Hashtable adminCredentials, Properties domainProperties,
            ArrayList<String> ouList, ArrayList<String> excludeOUList, Boolean isExcludeChildOU, boolean isHDT, AdventNetResourceBundle rb,
            Boolean isAllSelected, Boolean isCopyTechnician, String description) throws Exception {
        String domainName = domainProperties.getProperty("DOMAIN_NAME");
        String domainFlatName = domainProperties.getProperty("DOMAIN_FLAT_NAME");
        Properties userProperties = getUserDetails(distinguishedName, domainName);
        String loginName = value(userProperties, "sAMAccountName");
        // An unknown user has no properties at all, so this also covers a DN not found in the
        // domain.
        if (loginName == null) {
            throw new Exception("admp.mgmt.user_mgmt.common.statmsg.no_user_present");
        }
        if (description != null && !description.trim().isEmpty()) {
            userProperties.setProperty("description", description);
        }
        Long loginId = getAvailableAccountLoginId(loginName, domainFlatName);
        // A missing login comes back as 0 or null.
        boolean isNewLogin = loginId == null || loginId == 0L;
        // Checked before the licence and before anything is written.
        if (!isNewLogin && (hasTechRoleIds(new String[]{loginId.toString()}) || TechnicianDataHandler.isDirectUser(loginId))) {
            throw new Exception("admp.deleg.hdt_deleg.cre_hdt.statmsg.acc_already_exist");
        }
        // With the service desk module licensed the technician limit is not checked here.
        if (!LicenseMgr.getInstance().isSDPModuleLicensed()) {
            checkLicenseRestriction(rb);
        }
        Long adminRoleId = AuthUtil.getRoleId("Administrator");
        if (isNewLogin) {
            DataObject userObject = CommonUtil.getPersistence().constructDataObject();
            addADUser(userProperties, domainName, domainFlatName, isHDT, adminRoleId, userObject);
            // Taken before saving, while the row holds only a placeholder; its value is read once
            // createUserAccount has saved the rows.
            UniqueValueHolder loginIdHolder = (UniqueValueHolder) userObject.getFirstRow("AaaLogin").get("LOGIN_ID");
            AuthUtil.createUserAccount(userObject);
            loginId = (Long) loginIdHolder.getValue();
        } else if (isSelfServiceUser(loginName, domainFlatName)) {
            removeSelfServiceRole(loginName, domainFlatName);
        }

        // Only the OU based overload passes a non-null isExcludeChildOU.
        boolean isOUBased = isExcludeChildOU != null;
        // Under OU based delegation only the authorized role is added here; roles and OUs follow
        // as role-to-OU sets. This saves in its own update before the rows below.
        associateADUser(isHDT ? adminRoleId : null, CommonUtil.getPersistence().constructDataObject(), loginId, isOUBased ? null : ouList,
                isOUBased ? null : domainVsRoleList, domainName, adminCredentials, Boolean.FALSE);

        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        if (isOUBased) {
            Hashtable domainVsRoleSets = new Hashtable();
            Hashtable domainVsOUSets = new Hashtable();
            for (Object domain : domainVsRoleList.keySet()) {
                Object roles = domainVsRoleList.get(domain);
                ArrayList roleSets = new ArrayList();
                // All roles of a domain form its single role set, ROLE_OU_MAPPING_ID 1.
                roleSets.add(roles instanceof Collection ? new ArrayList((Collection) roles) : new ArrayList(Arrays.asList(roles)));
                domainVsRoleSets.put(domain, roleSets);
            }
            ArrayList ouSets = new ArrayList();
            ouSets.add(ouList == null ? new ArrayList() : ouList);
            // The OUs belong to the technician's own domain only, so other domains get role sets
            // without OUs.
            domainVsOUSets.put(domainName, ouSets);
            ArrayList excludeSets = new ArrayList();
            excludeSets.add(excludeOUList == null ? new ArrayList() : excludeOUList);
            ArrayList excludeChildSets = new ArrayList();
            excludeChildSets.add(isExcludeChildOU);
            Hashtable domainVsExcludeSets = new Hashtable();
            domainVsExcludeSets.put(domainName, excludeSets);
            Hashtable domainVsExcludeChildSets = new Hashtable();
            domainVsExcludeChildSets.put(domainName, excludeChildSets);
            addRoleOUSets(loginId, domainVsRoleSets, domainVsOUSets, domainVsExcludeSets, domainVsExcludeChildSets, adminCredentials, "false", dataObject);
        }
        // One all-layouts row per category, true only when isAllSelected is Boolean.TRUE.
        for (Object[] category : LAYOUT_CATEGORIES) {
            Row allRow = new Row("FcHDTtoAllLayoutMapping");
            allRow.set("LOGIN_ID", loginId);
            allRow.set("TEMPLATE_CATEGORY_ID", category[2]);
            allRow.set("IS_ALL_SELECTED", Boolean.TRUE.equals(isAllSelected));
            allRow.set("TYPE_OF_DATA", DelegationUtil.USER_DATA);
            dataObject.addRow(allRow);
        }
        // Either all file servers or none.
        updateFileServer(loginId, Boolean.TRUE.equals(isAllSelected), null, null, dataObject, DelegationUtil.USER_DATA);
        CommonUtil.getPersistence().update(dataObject);
        LOGGER.log(Level.INFO, "Technician " + domainFlatName + "\\" + loginName + " added with login id " + loginId);
        // A copy builds the delegation in force after its own rows are saved.
        if (!Boolean.TRUE.equals(isCopyTechnician)) {
            TechnicianDataHandler.getDataHandler().updateGroupAndResultData(loginId, rb, true);
        }
        return loginId;
    }

    /**
     * Adds the role-to-OU sets of each domain as data set on the user: the i-th role set, OU set,
     * excluded OU set and exclude-child choice of a domain share ROLE_OU_MAPPING_ID i+1. An OU
     * whose children are left out (by the choice, or an excluded OU below it) is marked so.
     */
    private static void addRoleOUSets(Long loginId, Hashtable domainVsRoleSets, Hashtable domainVsOUSets, Hashtable domainVsExcludeSets,
            Hashtable domainVsExcludeChildSets, Hashtable domainVsCredential, String appendGroups, DataObject dataObject) throws Exception {
        for (Object key : domainVsRoleSets.keySet()) {
            String domainName = (String) key;
            Object credential = domainVsCredential == null ? null : domainVsCredential.get(domainName);
            ArrayList roleSets = (ArrayList) domainVsRoleSets.get(domainName);
            ArrayList ouSets = domainVsOUSets == null ? null : (ArrayList) domainVsOUSets.get(domainName);
            ArrayList excludeSets = domainVsExcludeSets == null ? null : (ArrayList) domainVsExcludeSets.get(domainName);
            ArrayList excludeChildSets = domainVsExcludeChildSets == null ? null : (ArrayList) domainVsExcludeChildSets.get(domainName);
            for (int i = 0; roleSets != null && i < roleSets.size(); i++) {
                // Ids restart at 1 in every domain: the sets of domain A get 1 and 2, the set of
                // domain B gets 1.
                Long mappingId = Long.valueOf(i + 1);
                for (Object roleId : (ArrayList) roleSets.get(i)) {
                    if (roleId == null) {
                        continue;
                    }
                    Row row = new Row("ADMPUsersRoleMapping");
                    row.set("LOGIN_ID", loginId);
                    row.set("ADMP_DOMAIN_NAME", domainName);
                    row.set("ADMP_ROLE_ID", Long.valueOf(roleId.toString()));
                    // A domain without a credential choice gets "true".
                    row.set("USER_CREDENTIAL", credential == null ? "true" : credential.toString());
                    row.set("APPEND_GROUPS", appendGroups == null ? "false" : appendGroups);
                    row.set("TYPE_OF_DATA", DelegationUtil.USER_DATA);
                    row.set("ROLE_OU_MAPPING_ID", mappingId);
                    dataObject.addRow(row);
                }
                ArrayList ous = ouSets == null || i >= ouSets.size() ? null : (ArrayList) ouSets.get(i);
                ArrayList excludedOUs = excludeSets == null || i >= excludeSets.size() ? null : (ArrayList) excludeSets.get(i);
                boolean excludeChild = excludeChildSets != null && i < excludeChildSets.size() && Boolean.TRUE.equals(excludeChildSets.get(i));
                for (int j = 0; ous != null && j < ous.size(); j++) {
                    String ouDN = ous.get(j).toString();
                    boolean isExcludeChildOU = excludeChild;
                    // An OU counts as leaving out children when some excluded OU's DN ends with
                    // its DN, that is lies below it or is it: excluded OU=B,OU=A,DC=x marks
                    // OU=A,DC=x. The test compares the text as written, case included.
                    for (int k = 0; !isExcludeChildOU && excludedOUs != null && k < excludedOUs.size(); k++) {
                        isExcludeChildOU = excludedOUs.get(k).toString().endsWith(ouDN);
                    }
                    Row row = new Row("ADMPUsersOUMapping");
                    row.set("LOGIN_ID", loginId);
                    row.set("OBJECT_GUID", OUUtil.getOUGUIDFromDN(ouDN, domainName));
                    row.set("OU_DISTINGUISHED_NAME", ouDN);
                    row.set("DOMAIN_NAME", domainName);
                    row.set("IS_EXCLUDE_CHILD_OU", isExcludeChildOU);
                    row.set("TYPE_OF_DATA", DelegationUtil.USER_DATA);
                    row.set("ROLE_OU_MAPPING_ID", mappingId);
                    dataObject.addRow(row);
                }
            }
        }
        // The exclude tables are filled only when the tables of excluded OUs and of choices are
        // given.
        if (domainVsExcludeSets != null) {
            TechnicianDataHandler.addHDTExcludeOUMappingData(loginId, domainVsExcludeSets, dataObject, DelegationUtil.USER_DATA);
        }
        if (domainVsExcludeChildSets != null) {
            TechnicianDataHandler.addHDTExclChildOUMappingData(loginId, domainVsExcludeChildSets, dataObject, DelegationUtil.USER_DATA);
        }
    }

    /**
     * Makes the directory user with this DN a technician with a copy of the delegation in hash,
     * as ADMPUserHandler.getUser reads it from another technician (DOMAIN_ROLE_ID, ADMP_OU_DETAILS,
     * ADMP_TEMPLATE_DETAILS, ADMP_ORCH_TEMPLATE_DETAILS, INCLUDE_GROUP, EXCLUDE_GROUP,
     * fileServerListHash, WAAD_ACCOUNT_DETAILS, ADVANCED_SETTINGS per ADMP_CONFIGURED_DOMAINS), with
     * the CREDENTIALS and APPEND_GROUPS of hdtConfigProps. Returns the new LOGIN_ID; throws when the
     * user is a technician already.
     */
    public static Long addAndUpdateTechnician(Hashtable hash, Properties domainProperties, String distinguishedName, Properties hdtConfigProps, Long sessionLoginId) throws Exception {
        return copyTechnician(hash, domainProperties, distinguishedName, hdtConfigProps, sessionLoginId, false);
    }

    /**
     * As addAndUpdateTechnician, for a delegation read by ADMPUserHandler.getOUBasedUser: roles,
     * OUs, excluded OUs (EXCLUDE_CHILD_OU_LIST) and exclude-child choices
     * (EXCLUDE_CHILD_OU_DETAILS) come as role-to-OU sets.
     */
    public static Long addAndUpdateOUBasedTechnician(Hashtable hash, Properties domainProperties, String distinguishedName, Properties hdtConfigProps, Long sessionLoginId) throws Exception {
        return copyTechnician(hash, domainProperties, distinguishedName, hdtConfigProps, sessionLoginId, true);
    }

    private static Long copyTechnician(Hashtable hash, Properties domainProperties, String distinguishedName, Properties hdtConfigProps, Long sessionLoginId,
            boolean isOUBased) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // May be null; every domain then gets the credential "true".
        Hashtable adminCredential = (Hashtable) hdtConfigProps.get("CREDENTIALS");
        String appendGroups = hdtConfigProps.getProperty("APPEND_GROUPS");
        if (appendGroups == null || appendGroups.isEmpty()) {
            appendGroups = "false";
        }
        // Creates the login with no roles and every layout and file server, as a copy so the
        // delegation in force is built only once, at the end; the rows below replace that
        // delegation.
        Long loginId = addTechnician(distinguishedName, new Hashtable(), adminCredential, domainProperties, new ArrayList<String>(), null, null, true, rb,
                Boolean.TRUE, Boolean.TRUE, null);

        ArrayList<String> configuredDomains = hash.get("ADMP_CONFIGURED_DOMAINS") == null ? new ArrayList<String>() : (ArrayList<String>) hash.get("ADMP_CONFIGURED_DOMAINS");
        String[] configuredDomainsStr = configuredDomains.toArray(new String[configuredDomains.size()]);
        Hashtable domainVsRoles = hash.get("DOMAIN_ROLE_ID") == null ? new Hashtable() : (Hashtable) hash.get("DOMAIN_ROLE_ID");
        Hashtable domainVsOUList = hash.get("ADMP_OU_DETAILS") == null ? new Hashtable() : (Hashtable) hash.get("ADMP_OU_DETAILS");

        // Reads the new login's user-data rows so that the deletes below reach them.
        DataObject dataObject = TechnicianDataHandler.getDataObjectForUserUpdate(loginId, DelegationUtil.USER_DATA);
        // Unlike an update, the advanced settings are cleared as well, even when the copy has
        // none.
        for (String table : new String[]{"ADMPUsersRoleMapping", "ADMPUsersOUMapping", "ADMPUsersExcludeOUMapping", "ADMPGroupDelegation", DelegationUtil.ADMP_USERS_ADVANCED_SETTINGS}) {
            dataObject.deleteRows(table, new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(table, "TYPE_OF_DATA"), DelegationUtil.USER_DATA, QueryConstants.EQUAL)));
        }
        Hashtable domainVsRoleId = new Hashtable();
        if (isOUBased) {
            Hashtable domainVsRoleSets = new Hashtable();
            for (String domain : configuredDomains) {
                ArrayList roleSets = new ArrayList();
                // Under OU based delegation each domain holds a list of role sets, each a list of
                // Properties with ROLE_ID.
                ArrayList propSets = domainVsRoles.get(domain) == null ? new ArrayList() : (ArrayList) domainVsRoles.get(domain);
                for (Object propSet : propSets) {
                    ArrayList roleIds = new ArrayList();
                    for (Object roleProp : (ArrayList) propSet) {
                        roleIds.add(((Properties) roleProp).get("ROLE_ID"));
                    }
                    roleSets.add(roleIds);
                }
                domainVsRoleSets.put(domain, roleSets);
                // For the audit each domain maps to its role sets rather than to role ids.
                domainVsRoleId.put(domain, roleSets);
            }
            // EXCLUDE_CHILD_OU_LIST supplies the excluded OUs and EXCLUDE_CHILD_OU_DETAILS the
            // exclude-child choices, per domain and set.
            addRoleOUSets(loginId, domainVsRoleSets, domainVsOUList, (Hashtable) hash.get("EXCLUDE_CHILD_OU_LIST"), (Hashtable) hash.get("EXCLUDE_CHILD_OU_DETAILS"),
                    adminCredential, appendGroups, dataObject);
        } else {
            Hashtable credentials = new Hashtable();
            // Only configured domains are copied; roles of other domains in hash are left out.
            for (String domain : configuredDomains) {
                ArrayList roleIds = new ArrayList();
                ArrayList roleProps = domainVsRoles.get(domain) == null ? new ArrayList() : (ArrayList) domainVsRoles.get(domain);
                for (Object roleProp : roleProps) {
                    roleIds.add(((Properties) roleProp).get("ROLE_ID"));
                }
                domainVsRoleId.put(domain, roleIds);
                Object credential = adminCredential == null ? null : adminCredential.get(domain);
                credentials.put(domain, credential == null ? "true" : credential.toString());
            }
            setRolesForUser(loginId, domainVsRoleId, appendGroups, credentials, dataObject, DelegationUtil.USER_DATA);
            for (String domain : configuredDomains) {
                // A domain without OUs passes null to addHDTOUMappingData.
                TechnicianDataHandler.addHDTOUMappingData(loginId, (ArrayList<String>) domainVsOUList.get(domain), domain, dataObject, DelegationUtil.USER_DATA);
            }
        }
        addGroupDelegation(loginId, (HashMap) hash.get("INCLUDE_GROUP"), "INCLUDE", dataObject);
        addGroupDelegation(loginId, (HashMap) hash.get("EXCLUDE_GROUP"), "EXCLUDE", dataObject);

        String templateDetails = (String) hash.get("ADMP_TEMPLATE_DETAILS");
        HashMap modulesLayoutDetailsJsonObj = templateDetails == null || templateDetails.isEmpty() ? new HashMap()
                : updateTemplateForTech(templateDetails, loginId, dataObject, configuredDomainsStr, DelegationUtil.USER_DATA);
        String orchestrationTemplates = (String) hash.get("ADMP_ORCH_TEMPLATE_DETAILS");
        if (orchestrationTemplates != null && !orchestrationTemplates.isEmpty()) {
            updateOrchestrationTemplateSelection(loginId, new org.json.JSONObject(orchestrationTemplates), DelegationUtil.USER_DATA, dataObject);
        }

        Hashtable fileServerListHash = hash.get("fileServerListHash") == null ? new Hashtable() : (Hashtable) hash.get("fileServerListHash");
        // Null when the copy has no choice, which updateFileServer takes as not all.
        Boolean isAllFileServerSelected = (Boolean) fileServerListHash.get("isAllSelected");
        ArrayList<Properties> fileServerPropList = new ArrayList<Properties>();
        ArrayList<Properties> dfsServerPropList = new ArrayList<Properties>();
        ArrayList<Properties> fileServerList = (ArrayList<Properties>) fileServerListHash.get("fileServerList");
        for (int i = 0; fileServerList != null && i < fileServerList.size(); i++) {
            Properties fileServer = fileServerList.get(i);
            // Only Boolean.TRUE in isdfs makes a DFS server; anything else is a file server.
            if (Boolean.TRUE.equals(fileServer.get("isdfs"))) {
                dfsServerPropList.add(fileServer);
            } else {
                fileServerPropList.add(fileServer);
            }
        }
        updateFileServer(loginId, isAllFileServerSelected, fileServerPropList, dfsServerPropList, dataObject, DelegationUtil.USER_DATA);

        Hashtable waadAccountsVsDetails = getWaadAccountsVsDetails((Hashtable) hash.get("WAAD_ACCOUNT_DETAILS"));
        updateWaadAccountsAndLicenses(loginId, waadAccountsVsDetails, dataObject, DelegationUtil.USER_DATA, "User");

        Hashtable advancedSettings = (Hashtable) hash.get("ADVANCED_SETTINGS");
        if (advancedSettings != null) {
            for (Object setting : advancedSettings.keySet()) {
                Row row = new Row(DelegationUtil.ADMP_USERS_ADVANCED_SETTINGS);
                row.set("LOGIN_ID", loginId);
                row.set("SETTING_NAME", setting);
                row.set("SETTING_VAL", String.valueOf(advancedSettings.get(setting)));
                row.set("TYPE_OF_DATA", DelegationUtil.USER_DATA);
                dataObject.addRow(row);
            }
        }
        // Saved before the audit and before the delegation in force is built.
        CommonUtil.getPersistence().update(dataObject);

        HashMap hdtProps = new HashMap();
        hdtProps.put("technicianId", loginId);
        hdtProps.put("configuredDomains", configuredDomainsStr);
        hdtProps.put("domainVsRoleId", domainVsRoleId);
        hdtProps.put("domainVsOUList", domainVsOUList);
        hdtProps.put("modulesLayoutDetailsJsonObj", modulesLayoutDetailsJsonObj);
        hdtProps.put("appendIncludedExcludedGroupOU", appendGroups);
        hdtProps.put("credential", adminCredential);
        hdtProps.put("includeGroupsMap", hash.get("INCLUDE_GROUP"));
        hdtProps.put("excludeGroupsMap", hash.get("EXCLUDE_GROUP"));
        hdtProps.put("newOrchestrationTemplate", orchestrationTemplates);
        hdtProps.put("fileServerListHash", fileServerListHash);
        hdtProps.put("waadAccountsVsDetails", waadAccountsVsDetails);
        hdtProps.put("advancedSettings", advancedSettings);
        if (isOUBased) {
            hdtProps.put("domainVsIsExcludeChildOU", hash.get("EXCLUDE_CHILD_OU_DETAILS"));
            // The OU based audit takes the exclude-child choices and the Boolean.TRUE form.
            DelegationAdminAuditHandler.fillHDTAuditDetails(sessionLoginId, loginId, "User", AdminAuditConstants.ACTION_CREATED, hdtProps, rb, Boolean.TRUE);
        } else {
            DelegationAdminAuditHandler.fillHDTAuditDetails(sessionLoginId, loginId, "User", AdminAuditConstants.ACTION_CREATED, hdtProps, rb);
        }
        LOGGER.log(Level.INFO, "Technician with login id " + loginId + " added as a copy");
        // Built here because addTechnician was told this is a copy.
        TechnicianDataHandler.getDataHandler().updateGroupAndResultData(loginId, rb, true);
        return loginId;
    }

    /**
     * Replaces the delegation set on the technician (user data): roles and OUs per domain, the
     * templates, the included / excluded groups and OUs, the file servers and the Microsoft 365
     * accounts, and updates the description and mail. The change is audited, and the delegation in
     * force (result data) is built again.
     */
    public static void updateHelpDeskTechnician(Long technicianId, String description, String mail, Hashtable domainVsRoleId, Hashtable domainVsOUList,
            String layoutDetailsList, Hashtable adminCredential, String appendIncludedExcludedGroupOU, HashMap includeGroupsMap, HashMap excludeGroupsMap,
            String[] configuredDomains, Boolean isAllFileServerSelected, ArrayList<Properties> fileServerPropList, Hashtable waadAccountsVsDetails,
            Long sessionLoginId, AdventNetResourceBundle rb, String action, String excludeFromADMPGroup) {
        // Orchestration templates and advanced settings stay as they are, while the DFS servers
        // are cleared with the other file server rows. The outcome is not returned.
        updateHelpDeskTechnician(technicianId, description, mail, domainVsRoleId, domainVsOUList, null, null, layoutDetailsList, adminCredential,
                appendIncludedExcludedGroupOU, includeGroupsMap, excludeGroupsMap, configuredDomains, isAllFileServerSelected, fileServerPropList, null,
                null, waadAccountsVsDetails, null, sessionLoginId, rb, action, excludeFromADMPGroup, false, false);
    }

    /**
     * As above, with the orchestration templates, the DFS servers and the advanced settings. With
     * skipResultDataUpdate, the delegation in force is left to be built later.
     */
    public static boolean updateHelpDeskTechnician(Long technicianId, String description, String mail, Hashtable domainVsRoleId, Hashtable domainVsOUList,
            String layoutDetailsList, Hashtable adminCredential, String appendIncludedExcludedGroupOU, HashMap includeGroupsMap, HashMap excludeGroupsMap,
            String[] configuredDomains, Boolean isAllFileServerSelected, ArrayList<Properties> fileServerPropList, String orchTemplateList,
            ArrayList<Properties> dfsServerPropList, Hashtable waadAccountsVsDetails, Hashtable advancedSettings, Long sessionLoginId,
            AdventNetResourceBundle rb, String action, String excludeFromADMPGroup, boolean skipResultDataUpdate) {
        return updateHelpDeskTechnician(technicianId, description, mail, domainVsRoleId, domainVsOUList, null, null, layoutDetailsList, adminCredential,
                appendIncludedExcludedGroupOU, includeGroupsMap, excludeGroupsMap, configuredDomains, isAllFileServerSelected, fileServerPropList,
                orchTemplateList, dfsServerPropList, waadAccountsVsDetails, advancedSettings, sessionLoginId, rb, action, excludeFromADMPGroup,
                skipResultDataUpdate, false);
    }

    /**
     * As above, under OU based delegation: the roles of each domain come as role sets, each tied
     * to the OU set at the same place in domainVsOUList, with the exclude-child choices and the
     * excluded OUs of domainVsIsExcludeChildOU and domainVsExcludedOUList.
     */
    public static boolean updateHelpDeskTechnician(Long technicianId, String description, String mail, Hashtable domainVsRoleId, Hashtable domainVsOUList,
            Hashtable domainVsIsExcludeChildOU, Hashtable domainVsExcludedOUList, String layoutDetailsList, Hashtable adminCredential,
            String appendIncludedExcludedGroupOU, HashMap includeGroupsMap, HashMap excludeGroupsMap, String[] configuredDomains,
            Boolean isAllFileServerSelected, ArrayList<Properties> fileServerPropList, String orchTemplateList, ArrayList<Properties> dfsServerPropList,
            Hashtable waadAccountsVsDetails, Hashtable advancedSettings, Long sessionLoginId, AdventNetResourceBundle rb, String action,
            String excludeFromADMPGroup, boolean skipResultDataUpdate) {
        return updateHelpDeskTechnician(technicianId, description, mail, domainVsRoleId, domainVsOUList, domainVsIsExcludeChildOU, domainVsExcludedOUList,
                layoutDetailsList, adminCredential, appendIncludedExcludedGroupOU, includeGroupsMap, excludeGroupsMap, configuredDomains,
                isAllFileServerSelected, fileServerPropList, orchTemplateList, dfsServerPropList, waadAccountsVsDetails, advancedSettings, sessionLoginId,
                rb, action, excludeFromADMPGroup, skipResultDataUpdate, true);
    }

    private static boolean updateHelpDeskTechnician(Long technicianId, String description, String mail, Hashtable domainVsRoleId, Hashtable domainVsOUList,
            Hashtable domainVsIsExcludeChildOU, Hashtable domainVsExcludedOUList, String layoutDetailsList, Hashtable adminCredential,
            String appendIncludedExcludedGroupOU, HashMap includeGroupsMap, HashMap excludeGroupsMap, String[] configuredDomains,
            Boolean isAllFileServerSelected, ArrayList<Properties> fileServerPropList, String orchTemplateList, ArrayList<Properties> dfsServerPropList,
            Hashtable waadAccountsVsDetails, Hashtable advancedSettings, Long sessionLoginId, AdventNetResourceBundle rb, String action,
            String excludeFromADMPGroup, boolean skipResultDataUpdate, boolean isOUBased) {
        try {
            String appendGroups = appendIncludedExcludedGroupOU == null ? "false" : appendIncludedExcludedGroupOU;
            Hashtable credentials = new Hashtable();
            // A null configuredDomains fails here and the update returns false.
            for (String domain : configuredDomains) {
                Object credential = adminCredential == null ? null : adminCredential.get(domain);
                credentials.put(domain, credential == null ? "true" : credential.toString());
            }
            // Reads the technician's user-data rows so that the deletes below reach them.
            DataObject dataObject = TechnicianDataHandler.getDataObjectForUserUpdate(technicianId, DelegationUtil.USER_DATA);
            // Advanced settings are not in this list: they are replaced only when given.
            for (String table : new String[]{"ADMPUsersRoleMapping", "ADMPUsersOUMapping", "ADMPUsersExcludeOUMapping", "ADMPGroupDelegation"}) {
                dataObject.deleteRows(table, new Criteria(Column.getColumn(table, "LOGIN_ID"), technicianId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn(table, "TYPE_OF_DATA"), DelegationUtil.USER_DATA, QueryConstants.EQUAL)));
            }
            if (isOUBased) {
                addRoleOUSets(technicianId, domainVsRoleId, domainVsOUList, domainVsExcludedOUList, domainVsIsExcludeChildOU, credentials, appendGroups, dataObject);
            } else {
                setRolesForUser(technicianId, domainVsRoleId, appendGroups, credentials, dataObject, DelegationUtil.USER_DATA);
                for (String domain : configuredDomains) {
                    ArrayList<String> ous = domainVsOUList == null ? null : (ArrayList<String>) domainVsOUList.get(domain);
                    TechnicianDataHandler.addHDTOUMappingData(technicianId, ous, domain, dataObject, DelegationUtil.USER_DATA);
                }
            }
            addGroupDelegation(technicianId, includeGroupsMap, "INCLUDE", dataObject);
            addGroupDelegation(technicianId, excludeGroupsMap, "EXCLUDE", dataObject);
            HashMap modulesLayoutDetailsJsonObj = layoutDetailsList == null || layoutDetailsList.isEmpty() ? new HashMap()
                    : updateTemplateForTech(layoutDetailsList, technicianId, dataObject, configuredDomains, DelegationUtil.USER_DATA);
            // Null or empty text keeps the delegated templates; "{}" clears them.
            if (orchTemplateList != null && !orchTemplateList.isEmpty()) {
                Criteria templateCriteria = new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"), technicianId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, QueryConstants.EQUAL));
                // Merged in first so that deleteRows below has the stored rows to remove.
                dataObject.merge(CommonUtil.getPersistence().get("FcHDTtoTemplateMapping", templateCriteria));
                dataObject.deleteRows("FcHDTtoTemplateMapping", templateCriteria);
                updateOrchestrationTemplateSelection(technicianId, new org.json.JSONObject(orchTemplateList), DelegationUtil.USER_DATA, dataObject);
            }
            // File servers, DFS servers and cloud accounts are always replaced; null lists leave
            // none.
            updateFileServer(technicianId, isAllFileServerSelected, fileServerPropList, dfsServerPropList, dataObject, DelegationUtil.USER_DATA);
            updateWaadAccountsAndLicenses(technicianId, waadAccountsVsDetails, dataObject, DelegationUtil.USER_DATA, "User");
            if (advancedSettings != null) {
                dataObject.deleteRows(DelegationUtil.ADMP_USERS_ADVANCED_SETTINGS, new Criteria(Column.getColumn(DelegationUtil.ADMP_USERS_ADVANCED_SETTINGS, "LOGIN_ID"), technicianId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn(DelegationUtil.ADMP_USERS_ADVANCED_SETTINGS, "TYPE_OF_DATA"), DelegationUtil.USER_DATA, QueryConstants.EQUAL)));
                for (Object setting : advancedSettings.keySet()) {
                    Row row = new Row(DelegationUtil.ADMP_USERS_ADVANCED_SETTINGS);
                    row.set("LOGIN_ID", technicianId);
                    row.set("SETTING_NAME", setting);
                    row.set("SETTING_VAL", String.valueOf(advancedSettings.get(setting)));
                    row.set("TYPE_OF_DATA", DelegationUtil.USER_DATA);
                    dataObject.addRow(row);
                }
            }
            CommonUtil.getPersistence().update(dataObject);
            // Saved in its own update after the delegation: a failure here returns false with the
            // delegation already saved.
            updateUserDetails(technicianId, description, mail);

            HashMap hdtProps = new HashMap();
            hdtProps.put("technicianId", technicianId);
            hdtProps.put("configuredDomains", configuredDomains);
            hdtProps.put("domainVsRoleId", domainVsRoleId);
            hdtProps.put("domainVsOUList", domainVsOUList);
            hdtProps.put("modulesLayoutDetailsJsonObj", modulesLayoutDetailsJsonObj);
            hdtProps.put("appendIncludedExcludedGroupOU", appendGroups);
            hdtProps.put("credential", adminCredential);
            hdtProps.put("includeGroupsMap", includeGroupsMap);
            hdtProps.put("excludeGroupsMap", excludeGroupsMap);
            hdtProps.put("newOrchestrationTemplate", orchTemplateList);
            hdtProps.put("waadAccountsVsDetails", waadAccountsVsDetails);
            hdtProps.put("advancedSettings", advancedSettings);
            if (isOUBased) {
                hdtProps.put("domainVsIsExcludeChildOU", domainVsIsExcludeChildOU);
                DelegationAdminAuditHandler.fillHDTAuditDetails(sessionLoginId, technicianId, "User", AdminAuditConstants.ACTION_MODIFIED, hdtProps, rb, Boolean.TRUE);
            } else {
                DelegationAdminAuditHandler.fillHDTAuditDetails(sessionLoginId, technicianId, "User", AdminAuditConstants.ACTION_MODIFIED, hdtProps, rb);
            }
            // With skipResultDataUpdate the caller must build the delegation in force later.
            if (!skipResultDataUpdate) {
                TechnicianDataHandler.getDataHandler().updateGroupAndResultData(technicianId, rb, true);
            }
            LOGGER.log(Level.INFO, "Technician with login id " + technicianId + " updated (" + action + ")");
            return true;
        } catch (Exception e) {
            // Any failure is logged and reported as false, never thrown.
            LOGGER.log(Level.SEVERE, "Could not update the technician with login id " + technicianId, e);
            return false;
        }
    }

    /** Sets the description and mail of the product user of the login; a null value is left as it is. */
    private static void updateUserDetails(Long loginId, String description, String mail) throws Exception {
        // Nothing is read when neither value is given.
        if (description == null && mail == null) {
            return;
        }
        DataObject loginObject = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        // A login or user that no longer exists is skipped without error.
        if (loginObject.isEmpty()) {
            return;
        }
        Object userId = loginObject.getFirstRow("AaaLogin").get("USER_ID");
        DataObject userObject = CommonUtil.getPersistence().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
        if (userObject.isEmpty()) {
            return;
        }
        Row userRow = userObject.getFirstRow("AaaUser");
        if (description != null) {
            userRow.set("DESCRIPTION", description);
        }
        if (mail != null) {
            userRow.set("EMAIL_ADDRESS", mail);
        }
        userObject.updateRow(userRow);
        CommonUtil.getPersistence().update(userObject);
    }

    /** Adds the groups and OUs (object class to entries with DISTINGUISHED_NAME and NAME) included in or excluded from the user's own scope. */
    private static void addGroupDelegation(Long loginId, HashMap objectClassVsObjects, String includeType, DataObject dataObject) throws Exception {
        if (objectClassVsObjects == null) {
            return;
        }
        for (Object objectClass : objectClassVsObjects.keySet()) {
            // Each value is a list of maps with DISTINGUISHED_NAME and NAME; the rows are user
            // data.
            for (Object object : (ArrayList) objectClassVsObjects.get(objectClass)) {
                HashMap objectMap = (HashMap) object;
                Row row = new Row("ADMPGroupDelegation");
                row.set("LOGIN_ID", loginId);
                row.set("DISTINGUISHED_NAME", objectMap.get("DISTINGUISHED_NAME"));
                row.set("NAME", objectMap.get("NAME"));
                row.set("OBJECT_CLASS", objectClass);
                row.set("INCLUDE_TYPE", includeType);
                row.set("TYPE_OF_DATA", DelegationUtil.USER_DATA);
                dataObject.addRow(row);
            }
        }
    }

    /**
     * Marks the built-in administrator's dashboard (ADMPDashboard) for a reset, so that its
     * layout is built again, for the modules of the licence now in force, when it is next shown.
     */
    public static void resetDashboardAd() {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPDashboard", "LOGIN_ID"), DelegationUtil.ADMIN_LOGIN_ID, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPDashboard", criteria);
            // No dashboard row means nothing to reset.
            if (dataObject.isEmpty()) {
                return;
            }
            Row row = dataObject.getFirstRow("ADMPDashboard");
            row.set("STATUS", "reset");
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not mark the administrator's dashboard for a reset", e);
        }
    }

    // ------------------------------------------------------------------ licence

    /**
     * Technicians licensed: the HelpDeskUsers count, "unlimited", or 0 when the licence names none.
     * Returns -1 for unlimited.
     */
    private static int licensedCount(String module, String property) {
        String value = LicenseMgr.getInstance().getLicenseProperty(module, property);
        // Null, blank or "false" means no technicians licensed; text that is not a number
        // likewise.
        if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("false")) {
            return 0;
        }
        if (value.equalsIgnoreCase("unlimited")) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Active technicians, the built-in administrator left out. */
    private static int technicianCount() {
        // One less for the built-in administrator, never below 0.
        return Math.max(0, HelpdeskUtil.getADMPUsersCount(true) - 1);
    }

    /**
     * Throws when one more technician would go beyond the licence.
     */
    public static void checkLicenseRestriction(AdventNetResourceBundle rb) throws Exception {
        checkTechnicianLimit(rb, technicianCount());
    }

    /**
     * As checkLicenseRestriction, with the workflow requesters counted as technicians, as the
     * licence does when it has no requester pack of its own.
     */
    public static void checkLicenseRestrictionWithRequester(AdventNetResourceBundle rb) throws Exception {
        checkTechnicianLimit(rb, technicianCount() + HelpdeskUtil.getADMPRequestersCount());
    }

    private static void checkTechnicianLimit(AdventNetResourceBundle rb, int usersCount) throws Exception {
        int licenseCount = licensedCount("HelpDeskUsers", "NumberOfUsers");
        // -1 stands for unlimited.
        if (licenseCount == -1) {
            return;
        }
        if (licenseCount == 0) {
            throw new LocalizedLoginException(rb.getString("admp.deleg.hdt_deleg.cre_req.statmsg.purchase_additional_tech_pack"), "00001147");
        }
        // Fails when no room is left for one more: with 5 licensed, 5 active fail and 4 pass.
        if (usersCount >= licenseCount) {
            if (LicenseMgr.getInstance().isTrailEdition()) {
                throw new LocalizedLoginException(MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_hdt.statmsg.evaluate_product_message"), licenseCount), "00001148");
            }
            throw new LocalizedLoginException(MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_hdt.statmsg.error_in_adding_technician_with_count"), licenseCount), "00001149");
        }
    }

    /**
     * Whether the technician licence has no room for one more.
     */
    public static boolean isLicenseLimitExceeded(AdventNetResourceBundle rb) {
        try {
            checkLicenseRestriction(rb);
            return false;
        } catch (Exception e) {
            // Any failure, not only a full licence, counts as exceeded.
            return true;
        }
    }

    /**
     * Throws when one more service desk technician would go beyond the add-on licence.
     */
    public static void checkSDPLicenseRestriction(AdventNetResourceBundle rb) throws Exception {
        checkSDPLimit(rb, sdpTechnicianCount(), true);
    }

    /**
     * Checks a login that has just been made a service desk technician: it is already counted,
     * so only a count above the licence fails. Logins with a technician role are not checked here.
     */
    public static void checkSDPLicenseRestriction(AdventNetResourceBundle rb, Long loginId) throws Exception {
        // A login without an account, or without the SdpUser role, is not checked.
        if (!hasAAAAuthorizedId(getAccountId(loginId), AuthUtil.getRoleId("SdpUser"))) {
            return;
        }
        checkSDPLimit(rb, sdpTechnicianCount(), false);
    }

    private static void checkSDPLimit(AdventNetResourceBundle rb, int usersCount, boolean forNewOne) throws Exception {
        String isSDPAddon = LicenseMgr.getInstance().getLicenseProperty("ServiceDeskUsers", "ServiceDesk");
        // Unless the add-on flag is "true" the count is 0, which fails with the purchase message.
        int licenseCount = "true".equalsIgnoreCase(isSDPAddon) ? licensedCount("ServiceDeskUsers", "NumberOfServiceDeskUsers") : 0;
        if (licenseCount == -1) {
            return;
        }
        if (licenseCount == 0) {
            throw new LocalizedLoginException(rb.getString("admp.deleg.hdt_deleg.cre_req.statmsg.purchase_additional_tech_pack"), "00001147");
        }
        // A new one needs room below the licence; a just-made one is already counted, so only a
        // count above fails: with 5 licensed, a count of 5 fails the first and passes the second.
        if (forNewOne ? usersCount >= licenseCount : usersCount > licenseCount) {
            throw new LocalizedLoginException(MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_hdt.statmsg.error_in_adding_technician_with_count"), licenseCount), "00001149");
        }
    }

    /** Accounts holding the SdpUser role that are neither deactivated nor forced out. */
    private static int sdpTechnicianCount() {
        try {
            Long sdpRoleId = AuthUtil.getRoleId("SdpUser");
            if (sdpRoleId == null) {
                return 0;
            }
            Table roleTable = Table.getTable("AaaAuthorizedRole");
            SelectQuery query = new SelectQueryImpl(roleTable);
            query.addJoin(new Join("AaaAuthorizedRole", "AaaAccountStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccountStatus", "ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("AaaAccountStatus", "STATUS"));
            query.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), sdpRoleId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("AaaAccountStatus", "STATUS"), new String[]{DEACTIVATED, FORCEDOUT}, QueryConstants.NOT_IN)));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            // Distinct accounts, in case an account appears in more than one row.
            Set<Object> accounts = new HashSet<Object>();
            Iterator rows = dataObject.getRows("AaaAuthorizedRole");
            while (rows.hasNext()) {
                accounts.add(((Row) rows.next()).get("ACCOUNT_ID"));
            }
            return accounts.size();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not count the service desk technicians", e);
            // A count that cannot be read fails the licence checks rather than passing them.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * The logins of a user type: "SelfServiceUser" are those with the DomainUser role only,
     * "HelpDeskUser" (technicians) every other; narrowed to a domain flat name (null or "ALL" for
     * every domain) and to a search text matched anywhere in the login name, full, display or
     * first/last name and e-mail. Null when nothing narrows the list.
     */
    public static Criteria getTechnicianSearchCriteria(String userType, String domainFlatName, String searchText) {
        Criteria criteria = null;
        if ("SelfServiceUser".equalsIgnoreCase(userType)) {
            // Self-service logins match the DomainUser role; technicians match any other role.
            criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "DomainUser", QueryConstants.EQUAL);
        } else if ("HelpDeskUser".equalsIgnoreCase(userType)) {
            criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "DomainUser", QueryConstants.NOT_EQUAL);
        }
        // Null, empty or "ALL" means no domain condition.
        if (domainFlatName != null && !domainFlatName.isEmpty() && !domainFlatName.equalsIgnoreCase("ALL")) {
            Criteria domainCriteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainFlatName, QueryConstants.EQUAL, false);
            criteria = criteria == null ? domainCriteria : criteria.and(domainCriteria);
        }
        if (searchText != null && !searchText.trim().isEmpty()) {
            // "*" on both sides matches the text anywhere.
            String pattern = "*" + searchText.trim() + "*";
            Criteria searchCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), pattern, QueryConstants.LIKE, false);
            for (String column : new String[]{"FULL_NAME", "DISPLAY_NAME", "FIRST_NAME", "LAST_NAME", "EMAIL_ADDRESS"}) {
                // A match in any one of the columns is enough; the search is then combined with
                // the other conditions by AND.
                searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("AaaUser", column), pattern, QueryConstants.LIKE, false));
            }
            criteria = criteria == null ? searchCriteria : criteria.and(searchCriteria);
        }
        return criteria;
    }

    public static ArrayList getADMPUsers(String userType, String domainFlatName, String searchText) {
        return getADMPUsers(userType, domainFlatName, searchText, null, null);
    }

    /**
     * The logins of the user type (see getTechnicianSearchCriteria), one Hashtable per login
     * (LOGIN_ID, USER_ID, NAME, DOMAINNAME, FULL_NAME, DISPLAY_NAME, EMAIL_ADDRESS, STATUS) in
     * login name order; startIndex (from 1) and range page the list when both are given.
     */
    public static ArrayList getADMPUsers(String userType, String domainFlatName, String searchText, Integer startIndex, Integer range) {
        ArrayList users = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery query = QueryConstructor.getForPersonality("HelpDeskTechnician", getTechnicianSearchCriteria(userType, domainFlatName, searchText));
            query.addSortColumn(new SortColumn("AaaLogin", "NAME", true));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            Set<String> keys = new HashSet<String>();
            int position = 0;
            while (dataSet.next()) {
                // The query may return a login more than once; rows with the same name and domain,
                // in any case, after the first are skipped.
                String key = String.valueOf(dataSet.getValue("NAME")) + "\\" + String.valueOf(dataSet.getValue("DOMAINNAME"));
                if (!keys.add(key.toLowerCase())) {
                    continue;
                }
                position++;
                // Paging counts distinct logins from 1: startIndex 11 with range 10 keeps
                // positions 11 to 20. Every row is still read.
                if (startIndex != null && range != null && (position < startIndex || position >= startIndex + range)) {
                    continue;
                }
                Hashtable user = new Hashtable();
                for (String column : new String[]{"LOGIN_ID", "USER_ID", "NAME", "DOMAINNAME", "FULL_NAME", "DISPLAY_NAME", "EMAIL_ADDRESS", "STATUS"}) {
                    Object value = dataSet.getValue(column);
                    // Hashtable takes no null value, so empty columns are left out.
                    if (value != null) {
                        user.put(column, value);
                    }
                }
                users.add(user);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not list the " + userType + " logins", e);
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return users;
    }

    /**
     * The technicians of the user type for export, login id (as text) to a Hashtable of their
     * login details (see getADMPUsers) with ADMP_ROLE_NAME, the list of their roles in force (each
     * a Hashtable with ADMP_ROLE_NAME). selectedIdList (login ids, comma separated) narrows the
     * list when given, as do the domainFilter and statusFilter of filterObj; the login ids are
     * added to loginIds in the sort order asked for.
     */
    public static Hashtable getAvailableTechnicianForExport(String userType, ArrayList viewColumnList, String selectedIdList, String searchText, String ascending,
            String sortColumnName, ArrayList<String> loginIds, org.json.JSONObject filterObj) {
        Hashtable list = new Hashtable();
        // Compared as text, so ids must be written without spaces.
        List<String> selectedIds = selectedIdList == null || selectedIdList.isEmpty() ? null : Arrays.asList(selectedIdList.split(","));
        String domainFilter = filterObj == null ? "" : filterObj.optString("domainFilter");
        String statusFilter = filterObj == null ? "" : filterObj.optString("statusFilter");
        ArrayList<Hashtable> users = new ArrayList<Hashtable>();
        for (Object userObj : getADMPUsers(userType, null, searchText)) {
            Hashtable user = (Hashtable) userObj;
            String loginId = String.valueOf(user.get("LOGIN_ID"));
            // Filters match the stored domain and status without regard to case.
            if ((selectedIds != null && !selectedIds.contains(loginId))
                    || (!domainFilter.isEmpty() && !domainFilter.equalsIgnoreCase(String.valueOf(user.get("DOMAINNAME"))))
                    || (!statusFilter.isEmpty() && !statusFilter.equalsIgnoreCase(String.valueOf(user.get("STATUS"))))) {
                continue;
            }
            users.add(user);
        }
        if (sortColumnName != null && !sortColumnName.isEmpty()) {
            final String sortColumn = sortColumnName;
            // Sorted on the column's text, lower-cased; a missing value sorts as "".
            java.util.Comparator<Hashtable> comparator = java.util.Comparator.comparing(user -> String.valueOf(user.get(sortColumn) == null ? "" : user.get(sortColumn)).toLowerCase());
            // A null or unknown ascending value sorts descending.
            users.sort(Boolean.parseBoolean(ascending) ? comparator : comparator.reversed());
        }
        Long[] ids = new Long[users.size()];
        for (int i = 0; i < users.size(); i++) {
            ids[i] = Long.valueOf(String.valueOf(users.get(i).get("LOGIN_ID")));
        }
        Hashtable loginIdVsRoles = new Hashtable();
        if (ids.length > 0) {
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
                query.addJoin(new Join("ADMPUsersRoleMapping", "ADMPRoles", new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, Join.INNER_JOIN));
                query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "*"));
                query.addSelectColumn(Column.getColumn("ADMPRoles", "*"));
                query.setCriteria(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), ids, QueryConstants.IN)
                        .and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, QueryConstants.EQUAL)));
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                Iterator rows = dataObject.getRows("ADMPUsersRoleMapping");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Row roleRow = dataObject.getRow("ADMPRoles", new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"), row.get("ADMP_ROLE_ID"), QueryConstants.EQUAL));
                    if (roleRow == null || roleRow.get("ADMP_ROLE_NAME") == null) {
                        continue;
                    }
                    ArrayList roles = (ArrayList) loginIdVsRoles.get(String.valueOf(row.get("LOGIN_ID")));
                    if (roles == null) {
                        roles = new ArrayList();
                        loginIdVsRoles.put(String.valueOf(row.get("LOGIN_ID")), roles);
                    }
                    Hashtable role = new Hashtable();
                    role.put("ADMP_ROLE_NAME", roleRow.get("ADMP_ROLE_NAME"));
                    // Hashtable equality goes by content, so a role held in several domains is
                    // listed once.
                    if (!roles.contains(role)) {
                        roles.add(role);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Could not read the roles of the technicians", e);
            }
        }
        for (Hashtable user : users) {
            String loginId = String.valueOf(user.get("LOGIN_ID"));
            ArrayList roles = (ArrayList) loginIdVsRoles.get(loginId);
            user.put("ADMP_ROLE_NAME", roles == null ? new ArrayList() : roles);
            // loginIds keeps the sort order; the returned Hashtable does not.
            loginIds.add(loginId);
            list.put(loginId, user);
        }
        return list;
    }

    /**
     * The match criteria each condition field of the technician report's filter supports, as the
     * notification and orchestration profiles give theirs.
     */
    public static org.json.JSONObject getSupportedMatchCriteria(AdventNetResourceBundle rb) {
        return com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler.getSupportedMatchCriteriaDetails("HDTConditionFieldVsCrit", "ADMPMgmtRulesMatchCriterias", rb);
    }

    /** The condition fields of the technician report's filter. */
    public static org.json.JSONArray getReportConditionFields(AdventNetResourceBundle rb) {
        return com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler.getReportConditionFields("HDTConditionFields", rb);
    }

    /**
     * How many distinct logins of the user type the personality's query finds.
     */
    public static Integer getADMPUsersCount(String userType, String domainFlatName, String searchText, String personalityName) {
        Connection connection = null;
        DataSet dataSet = null;
        Set<String> keys = new HashSet<String>();
        try {
            SelectQuery query = QueryConstructor.getForPersonality(personalityName, getTechnicianSearchCriteria(userType, domainFlatName, searchText));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                // Counts distinct name and domain pairs, in any case, as getADMPUsers lists them.
                keys.add((String.valueOf(dataSet.getValue("NAME")) + "\\" + String.valueOf(dataSet.getValue("DOMAINNAME"))).toLowerCase());
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not count the " + userType + " logins", e);
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return keys.size();
    }

    /**
     * The roles of each login under OU based delegation: login id to domain to a list with one
     * entry per role-OU set (ROLE_OU_MAPPING_ID 1, 2, ...), each the set's role names joined by
     * ", ", in the order HelpdeskUtil.getOUListSet lists the OUs of the same sets.
     */
    public static Hashtable getRoleListSet(Long[] loginIds, AdventNetResourceBundle rb) {
        Hashtable loginIdVsDomainRoleSets = new Hashtable();
        if (loginIds == null || loginIds.length == 0) {
            return loginIdVsDomainRoleSets;
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
            query.addJoin(new Join("ADMPUsersRoleMapping", "ADMPRoles", new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "*"));
            query.addSelectColumn(Column.getColumn("ADMPRoles", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginIds, QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, QueryConstants.EQUAL)));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator rows = dataObject.getRows("ADMPUsersRoleMapping");
            Hashtable<Object, Hashtable<String, java.util.TreeMap<Long, String>>> sets = new Hashtable<Object, Hashtable<String, java.util.TreeMap<Long, String>>>();
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Row roleRow = dataObject.getRow("ADMPRoles", new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"), row.get("ADMP_ROLE_ID"), QueryConstants.EQUAL));
                if (roleRow == null || roleRow.get("ADMP_ROLE_NAME") == null) {
                    continue;
                }
                String roleName = rb != null ? rb.getString((String) roleRow.get("ADMP_ROLE_NAME")) : (String) roleRow.get("ADMP_ROLE_NAME");
                Object domain = row.get("ADMP_DOMAIN_NAME");
                // Rows without a ROLE_OU_MAPPING_ID, as non OU based delegation writes them, count
                // as set 1.
                Long mappingId = row.get("ROLE_OU_MAPPING_ID") == null ? 1L : ((Number) row.get("ROLE_OU_MAPPING_ID")).longValue();
                Hashtable<String, java.util.TreeMap<Long, String>> domainSets = sets.get(row.get("LOGIN_ID"));
                if (domainSets == null) {
                    domainSets = new Hashtable<String, java.util.TreeMap<Long, String>>();
                    sets.put(row.get("LOGIN_ID"), domainSets);
                }
                String domainKey = domain == null ? "" : domain.toString();
                // TreeMap keeps the sets in id order: ids 1 and 3 give a list of two, set 3 at
                // index 1.
                java.util.TreeMap<Long, String> idVsRoles = domainSets.get(domainKey);
                if (idVsRoles == null) {
                    idVsRoles = new java.util.TreeMap<Long, String>();
                    domainSets.put(domainKey, idVsRoles);
                }
                String current = idVsRoles.get(mappingId);
                if (current == null) {
                    idVsRoles.put(mappingId, roleName);
                } else if (!Arrays.asList(current.split(", ")).contains(roleName)) {
                    idVsRoles.put(mappingId, current + ", " + roleName);
                }
            }
            for (Object loginId : sets.keySet()) {
                Hashtable domainVsRoleSets = new Hashtable();
                for (java.util.Map.Entry<String, java.util.TreeMap<Long, String>> entry : sets.get(loginId).entrySet()) {
                    domainVsRoleSets.put(entry.getKey(), new ArrayList<String>(entry.getValue().values()));
                }
                loginIdVsDomainRoleSets.put(loginId, domainVsRoleSets);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the role sets of " + Arrays.toString(loginIds), e);
        }
        return loginIdVsDomainRoleSets;
    }

    /**
     * The technicians for the technician list: with typeFilters "User" only the logins delegated
     * directly, otherwise also the delegated groups (TechnicianGroupHandler). Each user is a
     * Hashtable of strings (uniqueId "User_" + login id, LOGIN_ID, NAME, DOMAINNAME, FULL_NAME,
     * DESCRIPTION, STATUS, ADMP_ROLE_NAME as "domain: roles; ...", ClassType) plus IS_ENABLED.
     * The json gives searchText, sortColumn and ascending, and may narrow by domainFilters (a
     * domain the technician has roles in), statusFilters and techIds; criteria narrows further.
     */
    public static ArrayList getAvailableTechnicianDetails(org.json.JSONObject json, Criteria criteria, AdventNetResourceBundle rb) {
        ArrayList technicians = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            Criteria technicianCriteria = getTechnicianSearchCriteria("HelpDeskUser", null, json.optString("searchText", ""));
            if (criteria != null) {
                technicianCriteria = technicianCriteria == null ? criteria : technicianCriteria.and(criteria);
            }
            String statusFilter = json.optString("statusFilters", "");
            if (!statusFilter.isEmpty()) {
                // The HelpDeskUser criteria is never null, so the status condition can always be
                // added.
                technicianCriteria = technicianCriteria.and(new Criteria(Column.getColumn("AaaAccountStatus", "STATUS"), statusFilter, QueryConstants.EQUAL));
            }
            Set<String> techIds = null;
            if (json.has("techIds")) {
                techIds = new HashSet<String>();
                org.json.JSONArray ids = json.getJSONArray("techIds");
                for (int i = 0; i < ids.length(); i++) {
                    techIds.add(ids.get(i).toString());
                }
            }
            SelectQuery query = QueryConstructor.getForPersonality("HelpDeskTechnician", technicianCriteria);
            String sortColumn = json.optString("sortColumn", "FULL_NAME");
            boolean ascending = json.optBoolean("ascending", true);
            // Only these columns are sorted in the query; any other name leaves the order of the
            // database.
            if (sortColumn.equalsIgnoreCase("FULL_NAME") || sortColumn.equalsIgnoreCase("EMAIL_ADDRESS") || sortColumn.equalsIgnoreCase("DESCRIPTION")) {
                query.addSortColumn(new SortColumn("AaaUser", sortColumn, ascending));
            } else if (sortColumn.equalsIgnoreCase("NAME") || sortColumn.equalsIgnoreCase("DOMAINNAME")) {
                query.addSortColumn(new SortColumn("AaaLogin", sortColumn, ascending));
            }
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            ArrayList<Long> loginIds = new ArrayList<Long>();
            ArrayList<Hashtable> users = new ArrayList<Hashtable>();
            while (dataSet.next()) {
                Long loginId = ((Number) dataSet.getValue("LOGIN_ID")).longValue();
                // techIds may list a login as "123" or as "User_123"; a login repeated by the
                // query is taken once.
                if (loginIds.contains(loginId) || (techIds != null && !techIds.contains(loginId.toString()) && !techIds.contains("User_" + loginId))) {
                    continue;
                }
                loginIds.add(loginId);
                Hashtable user = new Hashtable();
                user.put("uniqueId", "User_" + loginId);
                user.put("LOGIN_ID", loginId.toString());
                user.put("ClassType", "User");
                for (String column : new String[]{"NAME", "DOMAINNAME", "FULL_NAME", "DESCRIPTION", "STATUS"}) {
                    Object value = dataSet.getValue(column);
                    user.put(column, value == null ? "" : value.toString());
                }
                // Only DEACTIVATED counts as disabled here; a forced-out technician still shows
                // enabled.
                user.put("IS_ENABLED", !DEACTIVATED.equalsIgnoreCase((String) user.get("STATUS")));
                users.add(user);
            }
            // Direct users are read from the roles set on them, the others from the roles in
            // force.
            Hashtable loginIdVsDomainRoles = getRoleListForHDT(loginIds.toArray(new Long[0]), rb, new ArrayList(getDirectUsers(loginIds)));
            String domainFilter = json.optString("domainFilters", "");
            for (Hashtable user : users) {
                Hashtable domainVsRoles = (Hashtable) loginIdVsDomainRoles.get(Long.valueOf((String) user.get("LOGIN_ID")));
                // The domain filter must equal a domain name exactly, case included.
                if (!domainFilter.isEmpty() && (domainVsRoles == null || !domainVsRoles.containsKey(domainFilter))) {
                    continue;
                }
                StringBuilder roles = new StringBuilder();
                if (domainVsRoles != null) {
                    for (Object domain : domainVsRoles.keySet()) {
                        if (roles.length() > 0) {
                            roles.append("; ");
                        }
                        roles.append(domain).append(": ").append(domainVsRoles.get(domain));
                    }
                }
                user.put("ADMP_ROLE_NAME", roles.toString());
                technicians.add(user);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not list the technicians", e);
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        // Groups are added after the users even when reading the users failed.
        if (!"User".equalsIgnoreCase(json.optString("typeFilters", ""))) {
            technicians.addAll(TechnicianGroupHandler.getAvailableTechnicianGroupDetails("ADSMGroupGeneralDetails", json, criteria, rb));
        }
        return technicians;
    }

    /**
     * The logins among loginIds whose roles were set on them directly, not through a delegated
     * group.
     */
    private static Set<Long> getDirectUsers(List<Long> loginIds) {
        Set<Long> direct = new HashSet<Long>();
        for (Long loginId : loginIds) {
            if (TechnicianDataHandler.isDirectUser(loginId)) {
                direct.add(loginId);
            }
        }
        return direct;
    }

    /**
     * Login id of the technician the REST API auth token was issued to, or null for an unknown
     * token.
     */
    public static Long getLoginIdFromAuthToken(String authToken) {
        com.adventnet.sym.adsm.mobilesso.Ticket ticket = com.adventnet.sym.adsm.mobilesso.TicketHandler.getInstance().getTicketFrmCache(authToken);
        // Null for a token not in the cache.
        return (ticket != null) ? ticket.getLoginId() : null;
    }
}
