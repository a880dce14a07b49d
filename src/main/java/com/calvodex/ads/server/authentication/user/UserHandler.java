package com.calvodex.ads.server.authentication.user;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.common.delegation.role.RoleHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The product's logins as the server's authenticators see them: the account rows of a login
 * (AaaLogin, AaaAccount, ...), new logins for directory users, and the ADS role of a session's
 * user (ADSTechnicianDelegatedRoles) with the actions that role allows.
 */
public class UserHandler {

    private static final Logger logger = Logger.getLogger(UserHandler.class.getName());

    private static final String DELEGATED_ROLES = "ADSTechnicianDelegatedRoles";

    /** The login, user, account and role rows of the named account for the service; empty when there is none. */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException {
        return AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
    }

    /**
     * Adds a product login for a directory user who has just been authenticated against the
     * domain: AaaUser and AaaLogin (login name and domain), with its account and status rows added
     * by AuthUtil.createUserAccount. With isAdmin the user also gets the admin ADS role.
     */
    public static void addADUser(String domainName, String loginName, boolean isAdmin) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        Row userRow = new Row("AaaUser");
        userRow.set("FIRST_NAME", loginName);
        userRow.set("DISPLAY_NAME", loginName);
        dataObject.addRow(userRow);

        Row loginRow = new Row("AaaLogin");
        loginRow.set("USER_ID", userRow.get("USER_ID"));
        loginRow.set("NAME", loginName);
        loginRow.set("DOMAINNAME", domainName);
        dataObject.addRow(loginRow);

        if (isAdmin) {
            Long adminRoleId = TechnicianUtil.getAdminUserRoleId();
            if (adminRoleId != null) {
                Row roleRow = new Row(DELEGATED_ROLES);
                roleRow.set("USER_ID", userRow.get("USER_ID"));
                roleRow.set("ROLE_ID", adminRoleId);
                dataObject.addRow(roleRow);
            }
        }
        AuthUtil.createUserAccount(dataObject);
        logger.log(Level.INFO, "Added the product login of directory user {0} of domain {1}", new Object[]{loginName, domainName});
    }

    /**
     * The ADS role whose actions the session's user may perform: the role delegated to the user,
     * or for an admin without one the admin role; null when the user has neither.
     */
    public static Long getActionRoleId(AuthObject authObject) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(DELEGATED_ROLES, "USER_ID"), authObject.getUserId(), QueryConstants.EQUAL);
        DataObject roles = CommonUtil.getPersistence().get(DELEGATED_ROLES, criteria);
        if (!roles.isEmpty()) {
            return (Long) roles.getFirstRow(DELEGATED_ROLES).get("ROLE_ID");
        }
        return authObject.isAdmin() ? TechnicianUtil.getAdminUserRoleId() : null;
    }

    /**
     * The actions of the user's role by action type name, e.g. {"SETTINGS": {"LOGON_CAPTCHA_SETTINGS": "WRITE"}};
     * every action type is present, empty when the role allows none of its actions.
     */
    public static JSONObject getAllowedADSActions(AuthObject authObject) throws Exception {
        return RoleHandler.getRoleActionsTreeWithScope(getActionRoleId(authObject));
    }
}
