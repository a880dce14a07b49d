/*
 * Declares a smart card login check: setSessionAttributes takes the HTTP request, and
 * isValidAccount and authenticate return booleans, with LoginException signalling failure.
 */
package com.calvodex.ads.fw.authentication.smartcard;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public interface SmartCardAuthenticator {

    public abstract void setSessionAttributes(HttpServletRequest httpservletrequest) throws LoginException;
    public abstract boolean isValidAccount() throws Exception;
    boolean authenticate() throws LoginException;
}
