/*
 * Answers user questions for the on-premise setup. The current user comes from the authentication
 * credential; names, mails and full names come from the AaaLogin, AaaUser and contact-info tables,
 * and a per-thread list holds the current user's groups. Only the default admin counts as an
 * admin, guests and read-only users never exist, and the bulk user and role listings return null.
 */
package com.calvodex.ads.fw.onpremise.user;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.user.UserAdapter;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnPremUserImpl implements UserAdapter {

    public Credential getUserCredential() {
        return AuthUtil.getUserCredential();
    }

    @Override
    public Long getUserId() {
        // This is null when no credential is bound to the current thread. The credential is
        // fetched a second time to read the id.
        return getUserCredential() == null ? null : getUserCredential().getUserId();
    }

    @Override
    public Long getLoginId() {
        return getUserCredential() == null ? null : getUserCredential().getLoginId();
    }

    @Override
    public boolean isCurrentUserAdmin() throws Exception {
        // The id may be null when there is no credential; the default-admin check receives it as
        // is.
        return PersonalizeHandler.isDefaultAdmin(getUserId());
    }

    @Override
    public String getUserDisplayName(long userId) throws Exception {
        try {
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), Long.valueOf(userId), 0);
            DataObject dobj = DBHandler.getPersistenceLiteObject().get("AaaLogin", criteria);
            // An unknown user id gives null.
            if (dobj.isEmpty()) {
                return null;
            }
            Row loginDetails = dobj.getFirstRow("AaaLogin");
            return (String) loginDetails.get("NAME");
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    @Override
    public Locale getLocale(HttpServletRequest request) throws Exception {
        // The request locale is the fallback. Calling getSession with no argument creates a
        // session when there is none.
        Locale locale = request.getLocale();
        HttpSession session = request.getSession();
        JSONObject settings = (JSONObject) session.getAttribute("AAA_SYSTEM_SETTINGS");
        if (settings != null) {
            // A USER_LOCALE stored in the session settings takes precedence. It must be a Locale,
            // or the cast throws to the caller.
            locale = settings.has("USER_LOCALE") ? (Locale) settings.get("USER_LOCALE") : request.getLocale();
        }
        return locale;
    }

    @Override
    public boolean isDefaultAdmin() {
        return isDefaultAdmin(getUserId());
    }

    @Override
    public boolean isDefaultAdmin(Long userId) {
        return PersonalizeHandler.isDefaultAdmin(userId);
    }

    @Override
    public boolean isGuest(Long userId) throws Exception {
        // The user id is ignored; no user is ever a guest here.
        return false;
    }

    @Override
    public boolean isAdmin(Long userId) {
        // Admin rights here mean being the default admin; no other role counts.
        return isDefaultAdmin(userId);
    }

    @Override
    public JSONArray getAllUserRoles() throws Exception {
        // There is no role listing on premise. Callers must cope with null rather than an empty
        // array.
        return null;
    }

    @Override
    public JSONArray getAllUsersInfo() throws Exception {
        return null;
    }

    @Override
    public Locale getLocale(Long userId) throws Exception {
        // The user's locale id is resolved first, then turned into a Locale.
        return I18NUtil.getLocale(I18NUtil.getLocaleId(userId));
    }

    /**
     * The login NAME (AaaLogin) of the user; null when the user has no login.
     */
    @Override
    public String getUserLoginName(Long requestedBy) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), requestedBy, 0);
            DataObject dobj = DBHandler.getPersistenceLiteObject().get("AaaLogin", criteria);
            if (!dobj.isEmpty()) {
                return (String) dobj.getFirstRow("AaaLogin").get("NAME");
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    /** Group IDs of the user of the current request thread. */
    private static final ThreadLocal<java.util.List<Long>> CURRENT_USER_GROUPS = new ThreadLocal<>();

    @Override
    public java.util.List<Long> getCurrentUserGroups() {
        // The value is per thread and is null until setCurrentUserGroups runs on that thread. It
        // stays there until it is replaced.
        return CURRENT_USER_GROUPS.get();
    }

    @Override
    public void setCurrentUserGroups(java.util.List<Long> userGroups) {
        CURRENT_USER_GROUPS.set(userGroups);
    }

    @Override
    public Long getUserId(String domainName, String loginName) throws Exception {
        // The login name is passed first and the domain second, the reverse of this method's
        // parameters.
        return AuthUtil.getUserId(loginName, domainName);
    }

    /**
     * EMAILID of the user's contact info (AaaUserContactInfo, AaaContactInfo); null when none.
     */
    @Override
    public String getUserMail(long userId) throws Exception {
        // The single-user case reuses the batch lookup, whose keys are user ids as text.
        Object mail = getUserMailVsUserId(new Long[] { userId }).opt(String.valueOf(userId));
        return mail == null ? null : mail.toString();
    }

    /**
     * Each user id (as text) with a mail address, mapped to that address.
     */
    @Override
    public JSONObject getUserMailVsUserId(Long[] userIds) throws Exception {
        JSONObject userMails = new JSONObject();
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("AaaUserContactInfo"));
        query.addJoin(new com.adventnet.ds.query.Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        // One query covers every requested id through an IN criterion.
        query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userIds, com.adventnet.ds.query.QueryConstants.IN));
        DataObject dobj = DBHandler.getPersistenceLiteObject().get(query);
        java.util.Iterator<?> rows = dobj.getRows("AaaUserContactInfo");
        while (rows.hasNext()) {
            Row userContactRow = (Row) rows.next();
            // The contact row is matched by CONTACTINFO_ID inside the data object already fetched,
            // so no second query runs.
            Row contactRow = dobj.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), userContactRow.get("CONTACTINFO_ID"), 0));
            Object mail = contactRow == null ? null : contactRow.get("EMAILID");
            // The first mail seen for a user wins. If user 5 has two contact rows with mails, the
            // later one is skipped, and users without a mail get no key.
            if (mail != null && !userMails.has(String.valueOf(userContactRow.get("USER_ID")))) {
                userMails.put(String.valueOf(userContactRow.get("USER_ID")), mail);
            }
        }
        return userMails;
    }

    @Override
    public boolean isGuest() throws Exception {
        return isGuest(getUserId());
    }

    @Override
    public boolean isReadOnlyUser() throws Exception {
        // On premise has no read-only users, as it has no guests.
        return false;
    }

    @Override
    public boolean hasFullReadAccess() throws Exception {
        // Only the admin reads every user's data.
        return isCurrentUserAdmin();
    }

    @Override
    public JSONArray getAllUsersInfo(Integer fromIndex, Integer limit) throws Exception {
        // The paging arguments are ignored, and the result is the same null as the unpaged
        // listing.
        return getAllUsersInfo();
    }

    @Override
    public java.util.HashSet<Long> getAdminUserIDs() throws Exception {
        java.util.HashSet<Long> adminIds = new java.util.HashSet<>();
        // The set always holds exactly one id, that of the default admin.
        adminIds.add(com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil.getDefaultAdminuserId());
        return adminIds;
    }

    /**
     * The user's login row (AaaLogin) as JSON, with its EMAIL_ID; an empty object for an unknown
     * user.
     */
    @Override
    public Object getUserDetails(Long userId) throws Exception {
        JSONObject details = new JSONObject();
        DataObject dobj = DBHandler.getPersistenceLiteObject().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
        if (!dobj.isEmpty()) {
            Row loginRow = dobj.getFirstRow("AaaLogin");
            // Every column of the login row is copied under its own column name.
            for (String column : loginRow.getColumns()) {
                details.put(column, loginRow.get(column));
            }
            // With org.json, putting a null value removes the key, so EMAIL_ID is absent when the
            // user has no mail.
            details.put("EMAIL_ID", getUserMail(userId));
        }
        return details;
    }

    /**
     * FULL_NAME of every user (AaaUser) by USER_ID; users without a full name are left out.
     */
    @Override
    public java.util.HashMap<Long, String> getUserIdVsFullName() throws Exception {
        java.util.HashMap<Long, String> fullNames = new java.util.HashMap<>();
        // A null criterion fetches every AaaUser row.
        DataObject dobj = DBHandler.getPersistenceLiteObject().get("AaaUser", (Criteria) null);
        java.util.Iterator<?> rows = dobj.getRows("AaaUser");
        while (rows.hasNext()) {
            Row userRow = (Row) rows.next();
            if (userRow.get("FULL_NAME") != null) {
                fullNames.put((Long) userRow.get("USER_ID"), (String) userRow.get("FULL_NAME"));
            }
        }
        return fullNames;
    }
}
