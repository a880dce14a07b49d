// Stand-in for the NTLM single sign-on library's authenticated request: the client's request
// wrapped with the provider that authenticated it and the principal it signed in as.
package jespa.http;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import jespa.security.SecurityPrincipal;
import jespa.security.SecurityProvider;

public class HttpSecurityServletRequest extends HttpServletRequestWrapper {

    private final SecurityProvider securityProvider;
    private final SecurityPrincipal principal;

    public HttpSecurityServletRequest(HttpServletRequest request, SecurityProvider securityProvider, SecurityPrincipal principal) {
        super(request);
        this.securityProvider = securityProvider;
        this.principal = principal;
    }

    public SecurityProvider getSecurityProvider() {
        return securityProvider;
    }

    @Override
    public Principal getUserPrincipal() {
        return principal;
    }

    /** DOMAIN\\user of the authenticated client. */
    @Override
    public String getRemoteUser() {
        return principal.getName();
    }
}
