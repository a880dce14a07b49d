package com.calvodex.ads.fw.iamapps.interfaces;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Contract for SAML handling. preAuth has an empty default, so an implementation must supply only
 * the three abstract methods.
 */
public interface SAMLInterface
{
	public void logout(HttpServletRequest request, HttpServletResponse response);
	
	public void samlMFADispatch(HttpServletRequest request, HttpServletResponse response, ServletContext ctx) throws Exception;
	
	public String getProductAccessUrl();

	/**
	 * Hook run before a SAML login is completed; an implementation rejects the login by throwing
	 * LoginException. None is needed by default.
	 */
	public default void preAuth(HttpServletRequest request, String playLoad) throws javax.security.auth.login.LoginException {
	}
}
