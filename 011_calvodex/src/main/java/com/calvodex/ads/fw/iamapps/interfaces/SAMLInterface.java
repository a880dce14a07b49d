/*
 * Declares the SAML operations a servlet-based sign-in flow works through: dispatching login and
 * MFA requests, logout, deriving ACS, issuer and product-access URLs from a request, storing a
 * logo file, reporting whether SAML and single logout are enabled or may be disabled, and
 * pre-authenticating a request from a string payload, which can fail with a LoginException.
 */
package com.calvodex.ads.fw.iamapps.interfaces;

import java.io.File;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface SAMLInterface {

    public void logout(HttpServletRequest request, HttpServletResponse response);
    
    public void samlMFADispatch(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception;
    public void samlLoginDispatch(HttpServletRequest request, HttpServletResponse response) throws Exception;
    public String getProductAccessUrl(HttpServletRequest request);

    public boolean storeSAMLLogo(String fileName, File file);

    public String getACSUrl(HttpServletRequest request);
    
    public String getIssuer(HttpServletRequest request);
    
    public boolean canDisableSaml();
    
    public boolean isSamlSloDisabled();
    
	public boolean isSAMLEnabled();
	
	public void preAuth(HttpServletRequest request, String playLoad) throws LoginException;

}
