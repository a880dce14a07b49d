/*
 * Adapts the ZSec authentication provider to this product. It maps a CLIENT_UNIQUE_ID cookie to
 * the client IP that ReverseProxyHandler reports, and resolves the user ID from the logged-in
 * principal or from two-factor session attributes. It also names the SSO session cookie that
 * identifies a request.
 */
package com.calvodex.ads.fw.security;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.ThrottlesRule;
import com.adventnet.iam.security.ZSecAuthenticationProviderImpl;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class SecurityAuthenticationImpl extends ZSecAuthenticationProviderImpl{

    /**
     * Cache of client unique ID to client IP, shared by every request handled by this instance.
     * Access is guarded by synchronizing on the map itself.
     */
    private HashMap<String, String> clientUUIDMap = new HashMap<String, String>();
    
    /**
     * Returns the given remoteIp unchanged when the cookie is absent or no proxy IP is known for
     * it.
     */
    public String getRemoteAddr(HttpServletRequest request, String remoteIp){
        String clientUniqueID = CommonUtil.getCookie(request, "CLIENT_UNIQUE_ID");
        if(clientUniqueID != null) {
            synchronized(clientUUIDMap) {
                if(clientUUIDMap.containsKey(clientUniqueID)) {
                    remoteIp = clientUUIDMap.get(clientUniqueID);
                } else {
                    String clientIp = ReverseProxyHandler.getRPClientIP(clientUniqueID);
                    if(clientIp != null) {
                        // Only successful lookups are cached, so an unknown ID is asked of
                        // ReverseProxyHandler again on each request.
                        clientUUIDMap.put(clientUniqueID, clientIp);
                        remoteIp = clientIp;
                    }
                }
            }
        }
        return remoteIp;
    }
    
    /**
     * With a principal, the user ID comes from UserHandler and userkeyName is not consulted.
     * Without one, the ID is looked up from the TFA login and domain names stored in the session
     * during two-factor login.
     */
    public String getAuthenticatedUserId(SecurityRequestWrapper request, ThrottlesRule.UserKeysName userkeyName) {
        String userId = null;
        if(request.getUserPrincipal() != null) {
            userId = String.valueOf(UserHandler.getUserId());
        } else {
            String loginName = (String) request.getSession().getAttribute("TFA_LOGIN_NAME");
            String domainName = (String) request.getSession().getAttribute("TFA_DOMAIN_NAME");
            userId = String.valueOf(CommonUtil.getUserId(loginName, domainName));
        }
        return userId;
    }
    
    public String GET_IAM_COOKIE(HttpServletRequest request) {
        // Uses the cookie name set in the system property, falling back to JSESSIONIDADS.
        String sessionIdName = System.getProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME", "JSESSIONIDADS");
        return CommonUtil.getCookie(request, sessionIdName);
    }

}
