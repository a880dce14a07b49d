package com.calvodex.ads.fw.common.user;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contract for looking up users: identifiers, names, mail addresses, locales, admin, guest and
 * read-only status, roles and user listings. UserHandler loads one implementation and forwards
 * most calls to it; methods it does not wrap, such as the group accessors, the login-name lookup
 * and the domain-and-login id lookup, are reached through UserHandler.getUserAdapter(). Overloads
 * without a user argument answer for the context the implementation tracks itself.
 */
public interface UserAdapter {
    public Long getUserId();

    public Long getUserId(String domainName, String loginName) throws Exception;

    public Long getLoginId();

    public boolean isCurrentUserAdmin() throws Exception;

    public String getUserDisplayName(long userId) throws Exception;

    public String getUserMail(long userId) throws Exception;

    /**
     * Takes an array of ids and answers with a single JSON object that relates mail addresses to
     * user ids.
     */
    public JSONObject getUserMailVsUserId(Long[] userIds) throws Exception;

    public Locale getLocale(HttpServletRequest request) throws Exception;

    public Locale getLocale(Long userId) throws Exception;

    public boolean isDefaultAdmin() throws Exception;

    public boolean isDefaultAdmin(Long userId) throws Exception;

    public boolean isGuest(Long userId) throws Exception;

    public boolean isGuest() throws Exception;

    public boolean isReadOnlyUser() throws Exception;

    public boolean hasFullReadAccess() throws Exception;

    public boolean isAdmin(Long userId) throws Exception;

    public JSONArray getAllUserRoles() throws Exception;

    public JSONArray getAllUsersInfo() throws Exception;
    
    /**
     * Paged form of getAllUsersInfo, taking a start index and a limit.
     */
    public JSONArray getAllUsersInfo(Integer fromIndex, Integer limit) throws Exception;

    public HashSet<Long> getAdminUserIDs() throws Exception;

    public Object getUserDetails(Long userId) throws Exception;
    
    public HashMap<Long, String> getUserIdVsFullName() throws Exception;
    
    public List<Long> getCurrentUserGroups();
    
    /**
     * Paired with getCurrentUserGroups; what one sets, the other is expected to return for the
     * same context.
     */
    public void setCurrentUserGroups(List<Long> userGroups);
    
    public String getUserLoginName(Long requestedBy);
}
