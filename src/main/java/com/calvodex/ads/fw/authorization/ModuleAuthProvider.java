/*
 * Declares two checks, each taking a request and a scope: whether reverse proxy configuration is
 * allowed and whether TFA mode is allowed.
 */
package com.calvodex.ads.fw.authorization;

import javax.servlet.http.HttpServletRequest;

public interface ModuleAuthProvider {

    public boolean isReverseProxyConfigAllowed(HttpServletRequest request, String scope) throws Exception;

    public boolean isTFAModeAllowed(HttpServletRequest request, String scope) throws Exception ;

}
