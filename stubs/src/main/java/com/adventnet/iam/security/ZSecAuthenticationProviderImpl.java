// Stand-in for the host framework's request security layer: tells the security filter who a
// request comes from (remote address, signed-in user, session cookie) for throttling and logs.
package com.adventnet.iam.security;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class ZSecAuthenticationProviderImpl {

    /** Address the request comes from; remoteIp is what the connection reports. */
    public String getRemoteAddr(HttpServletRequest request, String remoteIp) {
        return remoteIp;
    }

    /** Signed-in user the request acts for; null when none. */
    public String getAuthenticatedUserId(SecurityRequestWrapper request, ThrottlesRule.UserKeysName userkeyName) {
        return request.getUserPrincipal() != null ? request.getUserPrincipal().getName() : null;
    }

    /** Value of the session cookie. */
    public String GET_IAM_COOKIE(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if ("JSESSIONID".equals(c.getName())) {
                    return c.getValue();
                }
            }
        }
        return null;
    }
}
