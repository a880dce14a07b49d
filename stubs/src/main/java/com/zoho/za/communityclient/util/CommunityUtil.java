// Stand-in for the maker's community client: where the community server is, the client's cookies
// and what the client tells the server about the installation's licence. The server address is the
// system property "community.api.url" (default a local address, never the maker's server). The
// licence answers are those of an unlicensed installation: no licence ID, type "Free", not
// registered, no premium support.
package com.zoho.za.communityclient.util;

import org.json.JSONObject;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class CommunityUtil {

    private static final String[] COOKIES = {"adcommunityEmail", "adcommunityID", "communityID"};

    private CommunityUtil() {
    }

    public static String getCommunityAPIUrl() {
        return System.getProperty("community.api.url", "http://localhost:8085/community/api");
    }

    /** The server address followed by the path of the named API. */
    public static String getCommunityAPIUrl(String apiKey) {
        return getCommunityAPIUrl() + getApiPath(apiKey);
    }

    /** The path of a named API: "server.support_tickets" is "/server/support_tickets". */
    public static String getApiPath(String apiKey) {
        return "/" + apiKey.replace('.', '/');
    }

    /** Context path of the community pages inside the product. */
    public static String getCommunityPath() {
        return System.getProperty("community.path", "/community");
    }

    /** Every text of the session's "communityResourceBundle". */
    public static JSONObject getI18NProps(HttpServletRequest request) {
        JSONObject props = new JSONObject();
        Object bundle = request.getSession().getAttribute("communityResourceBundle");
        if (bundle instanceof ResourceBundle) {
            ResourceBundle rb = (ResourceBundle) bundle;
            Enumeration<String> keys = rb.getKeys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                props.put(key, rb.getString(key));
            }
        }
        return props;
    }

    public static Cookie getCookie(Cookie[] cookies, String name) {
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (cookie != null && name.equals(cookie.getName())) {
                return cookie;
            }
        }
        return null;
    }

    public static void setCommunityCookies(HttpServletResponse response, String email, String sessionId, String communityId) {
        response.addCookie(cookie("adcommunityEmail", email, -1));
        response.addCookie(cookie("adcommunityID", sessionId, -1));
        response.addCookie(cookie("communityID", communityId, -1));
    }

    public static void removeCookies(HttpServletResponse response) {
        for (String name : COOKIES) {
            response.addCookie(cookie(name, "", 0));
        }
    }

    private static Cookie cookie(String name, String value, int maxAge) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        cookie.setMaxAge(maxAge);
        return cookie;
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /** The community key of an integrated product: its name in lower case without spaces. */
    public static String getIntegratedProductsKey(String key) {
        return key == null ? null : key.trim().toLowerCase(Locale.ROOT).replace(" ", "");
    }

    /** No licence is installed with the stand-in, so there is no licence id to send. */
    public static String getLicenseID() {
        return null;
    }

    public static String getLicenseType() {
        return "Free";
    }

    public static boolean isEnterpriseEdition(String licenseType) {
        return "Enterprise".equalsIgnoreCase(licenseType);
    }

    public static boolean isRegisteredEdition() {
        return false;
    }

    public static boolean hasPremiumSupport() {
        return false;
    }
}
