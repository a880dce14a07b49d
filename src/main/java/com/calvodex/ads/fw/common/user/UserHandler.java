/*
 * Static front for user lookups that forwards each call to a single UserAdapter. The adapter is
 * created once, during class initialisation, by ObjectFactory from the "USER_IMPL_CLASS" setting
 * and shared by all callers. The no-argument getUserDisplayName and isAdmin first fetch the user
 * id and then call the id-taking adapter method, so they depend on getUserId returning a value.
 */
package com.calvodex.ads.fw.common.user;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserHandler {

    private static final Logger LOGGER = Logger.getLogger(UserHandler.class.getName()); 

    /**
     * Final and assigned once in the static block; null if the factory lookup failed.
     */
    private static final UserAdapter USER_ADAPTER;
    
    public static final String USER_ID = "USER_ID";
    
    static {
        UserAdapter usAdapter = null;
        try {
            usAdapter = (UserAdapter) ObjectFactory.getInstance().getImpl("USER_IMPL_CLASS");
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception occurred while loading static block of UserHandler", exp);
        } finally {
            USER_ADAPTER = usAdapter;
        }
    }
    
    /**
     * Gives access to adapter methods this class does not wrap.
     */
    public static UserAdapter getUserAdapter()
    {
        return USER_ADAPTER;
    }
    
    public static Long getUserId()
    {
        return USER_ADAPTER.getUserId();
    }

    public static Long getLoginId()
    {
        return USER_ADAPTER.getLoginId();
    }
    public static String getUserDisplayName(final long userId) throws Exception
    {
        return USER_ADAPTER.getUserDisplayName(userId);
    }
    
    /**
     * getUserId returns a Long that is unboxed to long here, so a null id throws
     * NullPointerException before the adapter is reached.
     */
    public static String getUserDisplayName() throws Exception
    {
        return getUserDisplayName(getUserId());
    }
    
    public static String getUserMail(Long userId) throws Exception
    {
        return USER_ADAPTER.getUserMail(userId);
    }
    
    public static JSONObject getUserMailVsUserId(Long[] userIds) throws Exception
    {
        return USER_ADAPTER.getUserMailVsUserId(userIds);
    }
    
    public static Locale getLocale(HttpServletRequest request) throws Exception
    {
        return USER_ADAPTER.getLocale(request);
    }
    
    public static boolean isDefaultAdmin() throws Exception
    {
        return USER_ADAPTER.isDefaultAdmin();
    }

    public static boolean isDefaultAdmin(Long userId) throws Exception
    {
        return USER_ADAPTER.isDefaultAdmin(userId);
    }

    public static boolean isGuest(Long userId) throws Exception
    {
        return USER_ADAPTER.isGuest(userId);
    }

    public static boolean isReadOnlyUser() throws Exception
    {
        return USER_ADAPTER.isReadOnlyUser();
    }

    public static boolean hasFullReadAccess() throws Exception
    {
        return USER_ADAPTER.hasFullReadAccess();
    }

    public static boolean isAdmin(Long userId) throws Exception
    {
        return USER_ADAPTER.isAdmin(userId);
    }

    /**
     * Passes the id from getUserId to isAdmin(Long), so the answer is for whatever user the
     * adapter reports.
     */
    public static final boolean isAdmin() throws Exception
    {
        return USER_ADAPTER.isAdmin(getUserId());
    }

    public static JSONArray getAllUserRoles() throws Exception
    {
        return USER_ADAPTER.getAllUserRoles();
    }

    public static JSONArray getAllUsersInfo() throws Exception
    {
        return USER_ADAPTER.getAllUsersInfo();
    }
    
    /**
     * Passes the index and limit unchanged; their meaning is up to the adapter.
     */
    public static JSONArray getAllUsersInfo(Integer fromIndex, Integer limit) throws Exception {
        return USER_ADAPTER.getAllUsersInfo(fromIndex, limit);
    }

    public static HashSet<Long> getAdminUserIDs() throws Exception
    {
        return USER_ADAPTER.getAdminUserIDs();
    }

    public static Object getUserDetails(Long userId) throws Exception
    {
        return USER_ADAPTER.getUserDetails(userId);
    }
    
    public static HashMap<Long, String> getUserIdVsFullName() throws Exception {
        return USER_ADAPTER.getUserIdVsFullName();
    }
}
