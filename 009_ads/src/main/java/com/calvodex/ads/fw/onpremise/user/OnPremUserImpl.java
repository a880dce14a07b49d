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

/**
 * User details for the current request, read from its authentication credential.
 */
public class OnPremUserImpl implements UserAdapter {

    public Credential getUserCredential() {
        return AuthUtil.getUserCredential();
    }

    @Override
    public Long getUserId() {
        // Returns null when no credential is bound to the current thread; isDefaultAdmin then
        // receives null.
        return getUserCredential() == null ? null : getUserCredential().getUserId();
    }

    @Override
    public Long getLoginId() {
        return getUserCredential() == null ? null : getUserCredential().getLoginId();
    }

    @Override
    public boolean isCurrentUserAdmin() throws Exception {
        return PersonalizeHandler.isDefaultAdmin(getUserId());
    }

    /**
     * Returns null both when there is no login row and when the lookup throws. The third Criteria
     * argument, 0, is the comparison code the query library uses.
     */
    @Override
    public String getUserDisplayName(long userId) throws Exception {
        try {
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), Long.valueOf(userId), 0);
            DataObject dobj = DBHandler.getPersistenceLiteObject().get("AaaLogin", criteria);
            if (dobj.isEmpty()) {
                return null;
            }
            // Only the first login row is used when a user has several.
            Row loginDetails = dobj.getFirstRow("AaaLogin");
            return (String) loginDetails.get("NAME");
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    /**
     * A USER_LOCALE in the session settings overrides the browser locale. getSession creates a
     * session if none exists yet.
     */
    @Override
    public Locale getLocale(HttpServletRequest request) throws Exception {
        Locale locale = request.getLocale();
        HttpSession session = request.getSession();
        JSONObject settings = (JSONObject) session.getAttribute("AAA_SYSTEM_SETTINGS");
        if (settings != null) {
            // The stored value is cast directly, so it must be a Locale object and not a string.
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
        return false;
    }

    @Override
    public boolean isAdmin(Long userId) {
        // On premise only the default admin counts as an admin.
        return isDefaultAdmin(userId);
    }

    @Override
    public JSONArray getAllUserRoles() throws Exception {
        // Returns null, not an empty array; callers must check for null.
        return null;
    }

    @Override
    public JSONArray getAllUsersInfo() throws Exception {
        return null;
    }

    @Override
    public Locale getLocale(Long userId) throws Exception {
        return I18NUtil.getLocale(I18NUtil.getLocaleId(userId));
    }
}
