/*
 * Completes a login from an NTLM handshake that earlier request handling left in the session. The
 * method reads the user and domain from the stored JESPA principal and requires the session's
 * "ntlm" attribute to equal "success". It then checks that the domain is known before marking the
 * session as SSO-authenticated. It fills the inherited loginName and domainName fields for the
 * caller.
 */
package com.calvodex.ads.fw.sso.ntlm;

import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.domain.ADSDomainHandler;

import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import jespa.http.HttpSecurityServletRequest;
import jespa.security.SecurityPrincipal;

public class NTLMSSOAuthenticator extends ADSAuthenticator {

    @Override
    public boolean authenticate() throws LoginException {
        // Stays false, and no exception is raised, when the handshake status is not "success"; in
        // that case the JESPA request also stays in the session.
        boolean success = Boolean.FALSE;
        HttpSession session = request.getSession();
        try {
            //Fetch the HttpSecurityServletRequest object stored in the session
            HttpSecurityServletRequest jespaRequest = (HttpSecurityServletRequest) session.getAttribute("JESPA_REQUEST");
            // If no JESPA_REQUEST is stored, this dereference throws, and the outer catch turns
            // the error into a LoginException.
            SecurityPrincipal jespaPrincipal = (SecurityPrincipal) jespaRequest.getUserPrincipal();
            loginName = jespaPrincipal.getUsername();
            domainName = jespaPrincipal.getDomain();
            logger.log(Level.INFO, "NTLMSSOAuthenticator invoked with loginName '{0}' and domainName '{1}'", new Object[] {loginName, domainName});
            try {
                String status = (String) session.getAttribute("ntlm");
                if (!"success".equals(status)) {
                    return success;
                }
                if (!ADSDomainHandler.checkDomainExists(domainName)) {
                    // The message is a resource key. The inner catch and the outer catch each wrap
                    // it in a new LoginException with the same message, so the caller still
                    // receives the key, and the outer catch logs it.
                    throw new LoginException("ads.login.authentication_error_invalid_domain");
                }
                //Mark the session as NTLM SSO authenticated and drop the stored JESPA request
                session.setAttribute("IS_NTLM_SSO_AUTHENTICATED", true);
                session.removeAttribute("JESPA_REQUEST");
                success = Boolean.TRUE;
            } catch (Exception e) {
                throw new LoginException(e.getMessage());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            throw new LoginException(e.getMessage());
        }
        return success;
    }
}
