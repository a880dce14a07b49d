/*
 * Contract that ADSAuthenticator loads by class name to confirm a user exists in a domain, look up
 * authenticator lists for a PAM module id, and build the logged-in account's DataObject.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.persistence.DataObject;

import java.util.List;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public interface ADSAuthInterface {
	
	boolean isValidUser(String loginName, String domainName)throws LoginException;
	
	List<ADSAuthDO> getAuthenticatorsList(Long pamId,List<ADSAuthDO> newAuthDOList,String loginName, String domainName);
	
	 DataObject createUserPrincipal(HttpServletRequest request,String loginName, String serviceName, String domainName) throws LoginException;	 
}
