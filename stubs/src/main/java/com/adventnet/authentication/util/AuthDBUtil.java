// Stand-in for the host framework's authentication layer: reads the account tables of the
// persistence stand-in. A user (AaaUser, AaaUserStatus) signs in with a login (AaaLogin: NAME,
// DOMAINNAME) that has an account per service (AaaAccount, AaaService, AaaAccountStatus); the
// account has a password (AaaAccPassword, AaaPassword, AaaPasswordStatus) and roles
// (AaaAuthorizedRole, AaaRole).
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthDBUtil {

    private static final Logger LOGGER = Logger.getLogger(AuthDBUtil.class.getName());

    /** Service an account belongs to when the caller names none. */
    public static final String DEFAULT_SERVICE = "System";

    static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** Login name and domain are matched without regard to case, as directory logins are. */
    static Criteria loginCriteria(String loginName, String domainName) {
        Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
        return c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
    }

    /** Persistence bean of the given name ("Persistence", "PurePersistence", ...). */
    public static Persistence getPersistence(String name) {
        return (Persistence) BeanUtil.lookup(name);
    }

    /** Value of resultColumn in the first row of table whose criteriaColumn equals value; null if none. */
    public static Object getObject(String table, String resultColumn, String criteriaColumn, Object value)
            throws DataAccessException {
        DataObject dobj = DataAccess.get(table, eq(table, criteriaColumn, value));
        return dobj.isEmpty() ? null : dobj.getFirstRow(table).get(resultColumn);
    }

    static Long getServiceId(String serviceName) throws DataAccessException {
        String name = serviceName == null || serviceName.isEmpty() ? DEFAULT_SERVICE : serviceName;
        return (Long) getObject("AaaService", "SERVICE_ID", "NAME", name);
    }

    private static DataObject mergeTable(DataObject into, String table, String column, Object value)
            throws DataAccessException {
        DataObject part = DataAccess.get(table, eq(table, column, value));
        if (!part.isEmpty()) {
            into.merge(part);
        }
        return part;
    }

    /**
     * The login, user, account, password and role rows of the named account. Holds only the rows
     * found: without AaaLogin when there is no such login, without AaaAccount when the login has
     * no account for the service.
     */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName)
            throws DataAccessException {
        DataObject result = DataAccess.constructDataObject();
        DataObject login = DataAccess.get("AaaLogin", loginCriteria(loginName, domainName));
        if (login.isEmpty()) {
            return result;
        }
        result.merge(login);
        Row loginRow = login.getFirstRow("AaaLogin");
        Object loginId = loginRow.get("LOGIN_ID");
        Object userId = loginRow.get("USER_ID");
        mergeTable(result, "AaaUser", "USER_ID", userId);
        mergeTable(result, "AaaUserStatus", "USER_ID", userId);

        Long serviceId = getServiceId(serviceName);
        if (serviceId == null) {
            return result;
        }
        mergeTable(result, "AaaService", "SERVICE_ID", serviceId);
        DataObject account = DataAccess.get("AaaAccount",
                eq("AaaAccount", "LOGIN_ID", loginId).and(eq("AaaAccount", "SERVICE_ID", serviceId)));
        if (account.isEmpty()) {
            return result;
        }
        result.merge(account);
        Object accountId = account.getFirstRow("AaaAccount").get("ACCOUNT_ID");
        mergeTable(result, "AaaAccountStatus", "ACCOUNT_ID", accountId);

        DataObject accPassword = mergeTable(result, "AaaAccPassword", "ACCOUNT_ID", accountId);
        for (Iterator<?> it = accPassword.getRows("AaaAccPassword"); it.hasNext();) {
            Object passwordId = ((Row) it.next()).get("PASSWORD_ID");
            mergeTable(result, "AaaPassword", "PASSWORD_ID", passwordId);
            mergeTable(result, "AaaPasswordStatus", "PASSWORD_ID", passwordId);
        }

        DataObject authorized = mergeTable(result, "AaaAuthorizedRole", "ACCOUNT_ID", accountId);
        List<Object> roleIds = new ArrayList<>();
        for (Iterator<?> it = authorized.getRows("AaaAuthorizedRole"); it.hasNext();) {
            roleIds.add(((Row) it.next()).get("ROLE_ID"));
        }
        if (!roleIds.isEmpty()) {
            DataObject roles = DataAccess.get("AaaRole",
                    new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleIds.toArray(), QueryConstants.IN));
            if (!roles.isEmpty()) {
                result.merge(roles);
            }
        }
        return result;
    }

    /** The account with its password rows, for reading or changing the password. */
    public static DataObject getAccountPasswordDO(String loginName, String serviceName, String domainName)
            throws DataAccessException {
        return getAccountDO(loginName, serviceName, domainName);
    }

    /** Names of the roles the account of accountDO holds. */
    public static List<String> getAuthorizedRoles(DataObject accountDO) throws DataAccessException {
        List<String> names = new ArrayList<>();
        if (accountDO == null || !accountDO.containsTable("AaaAuthorizedRole")) {
            return names;
        }
        for (Iterator<?> it = accountDO.getRows("AaaAuthorizedRole"); it.hasNext();) {
            Object roleId = ((Row) it.next()).get("ROLE_ID");
            Row role = accountDO.containsTable("AaaRole") ? accountDO.getRow("AaaRole", eq("AaaRole", "ROLE_ID", roleId)) : null;
            Object name = role != null ? role.get("NAME") : getObject("AaaRole", "NAME", "ROLE_ID", roleId);
            if (name != null && !names.contains(name)) {
                names.add((String) name);
            }
        }
        return names;
    }

    /** Role names of an account, read from the tables. */
    public static List<String> getRoleNames(Long accountId) throws DataAccessException {
        List<String> names = new ArrayList<>();
        DataObject authorized = DataAccess.get("AaaAuthorizedRole", eq("AaaAuthorizedRole", "ACCOUNT_ID", accountId));
        for (Iterator<?> it = authorized.getRows("AaaAuthorizedRole"); it.hasNext();) {
            Object name = getObject("AaaRole", "NAME", "ROLE_ID", ((Row) it.next()).get("ROLE_ID"));
            if (name != null && !names.contains(name)) {
                names.add((String) name);
            }
        }
        return names;
    }

    /** Account id of a login for a service; null if the login has no such account. */
    public static Long getAccountId(Long loginId, String serviceName) throws DataAccessException {
        Long serviceId = getServiceId(serviceName);
        if (loginId == null || serviceId == null) {
            return null;
        }
        DataObject account = DataAccess.get("AaaAccount",
                eq("AaaAccount", "LOGIN_ID", loginId).and(eq("AaaAccount", "SERVICE_ID", serviceId)));
        return account.isEmpty() ? null : (Long) account.getFirstRow("AaaAccount").get("ACCOUNT_ID");
    }

    /**
     * LOGIN_ID, USER_ID, NAME and DOMAINNAME of the login of a user (by user id when given, else by
     * login name and domain); null when there is none.
     */
    public static Object[] findLogin(Long userId, String loginName, String domainName) throws DataAccessException {
        DataObject login;
        if (userId != null) {
            login = DataAccess.get("AaaLogin", eq("AaaLogin", "USER_ID", userId));
        } else if (loginName != null) {
            login = DataAccess.get("AaaLogin", loginCriteria(loginName, domainName));
        } else {
            return null;
        }
        if (login.isEmpty()) {
            return null;
        }
        Row row = login.getFirstRow("AaaLogin");
        return new Object[] {row.get("LOGIN_ID"), row.get("USER_ID"), row.get("NAME"), row.get("DOMAINNAME")};
    }

    /** A credential for the account of accountDO (as returned by getAccountDO). */
    public static WritableCredential constructCredential(DataObject accountDO) {
        WritableCredential wcr = new WritableCredential();
        try {
            Row login = AuthUtil.first(accountDO, "AaaLogin");
            if (login != null) {
                wcr.setLoginId((Long) login.get("LOGIN_ID"));
                wcr.setUserId((Long) login.get("USER_ID"));
                wcr.setLoginName((String) login.get("NAME"));
                wcr.setDomainName((String) login.get("DOMAINNAME"));
            }
            if (accountDO.containsTable("AaaAccount")) {
                wcr.setAccountId((Long) accountDO.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
            }
            if (accountDO.containsTable("AaaService")) {
                wcr.setServiceName((String) accountDO.getFirstRow("AaaService").get("NAME"));
            }
            wcr.setRoles(getAuthorizedRoles(accountDO));
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Credential of account not complete", e);
        }
        return wcr;
    }

    /** A credential for the named account; null when there is no such account. */
    public static Credential constructCredential(String loginName, String serviceName, String domainName) {
        try {
            DataObject accountDO = getAccountDO(loginName, serviceName, domainName);
            if (!accountDO.containsTable("AaaAccount")) {
                return null;
            }
            return AuthUtil.transform(constructCredential(accountDO));
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "Account " + loginName + " of " + domainName + " not read", e);
            return null;
        }
    }
}
