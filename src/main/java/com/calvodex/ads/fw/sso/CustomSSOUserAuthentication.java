package com.calvodex.ads.fw.sso;

import com.calvodex.ads.fw.sso.cookie.Ticket;

import javax.servlet.http.HttpServletRequest;

/**
 * Product hook of custom (cookie ticket) SSO, named by CUSTOM_SSO_USER_AUTH_CLASS in the SSO
 * configuration. It is called with a valid ticket before the user is sent to
 * j_security_check, and may rewrite the ticket's loginName and domainName into the form
 * (user name / domain name pattern) the product's authenticator expects.
 */
public interface CustomSSOUserAuthentication {

    /**
     * Nothing is returned, so any rewrite has to be made on the given ticket object itself.
     */
    public void setUserDomainNamePattern(Ticket ticket, HttpServletRequest request);
}
