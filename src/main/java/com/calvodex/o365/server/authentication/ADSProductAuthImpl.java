/*
 * Decides who may administer the product and checks Active Directory logins by overriding the
 * ADSProductAuthenticator hooks. Admin checks first validate the user or read the logged-in
 * credential, then resolve a numeric user id through AuthUtil in the relevant domain and pass it
 * to RoleHandler. AD authentication first looks up the user's UPN in the directory and then
 * authenticates through ADAuthenticator. Failures come back as exceptions carrying numeric code
 * strings.
 */
package com.calvodex.o365.server.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ADDomainHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public class ADSProductAuthImpl extends ADSProductAuthenticator {

	protected static Logger out = Logger.getLogger("O365Logger");


	@Override
	public Boolean isProductSuperAdmin(String loginName, String password) throws Exception {
		try {
			if (isValidProductUser(loginName, password)) {
				Long userId = AuthUtil.getUserId(loginName, CommonUtil.getApplicationDomainName());
				return RoleHandler.isDefaultAdmin(userId);
			}
		} catch (Exception e) {
			throw e;
		}
		return false;
	}

	@Override
	public Boolean isProductSuperAdmin(HttpServletRequest request) throws Exception {
		try {
			String loginName;
			String domainName = "";
			if (AuthUtil.getUserCredential() != null) {
				Credential userCredential = AuthUtil.getUserCredential();
				domainName = userCredential.getDomainName();
			}
			loginName = request.getUserPrincipal().getName();
			// Only users of the application's own domain can be the default admin; a missing
			// credential leaves the domain empty, so the result is false.
			if (domainName.equalsIgnoreCase(CommonUtil.getApplicationDomainName())) {
				Long userId = AuthUtil.getUserId(loginName, CommonUtil.getApplicationDomainName());
				return RoleHandler.isDefaultAdmin(userId);
			}
		} catch (Exception e) {
			throw e;
		}
		return false;
	}

	@Override
	public boolean authenticateADUser(String loginName, String password,String domainName) throws Exception {

		boolean result = false;
		try {
			// Falls back to loginName@domainName when no UPN is found in AD.
			String actualLoginName = loginName + "@" + domainName;
			ArrayList<String> adAttributes = new ArrayList<String>();
			adAttributes.add("userPrincipalName"); // No i18n
			try{
				// Each list element is a Properties whose attribute values are lists, so only the
				// first UPN value is used.
				ArrayList attributeList = ADDomainHandler.getADUserAttribute("sAMAccountName", loginName, domainName, adAttributes);
				if (attributeList != null && !attributeList.isEmpty()) {
					ArrayList upn = (ArrayList) ((Properties) attributeList.get(0)).get("userPrincipalName");
					if (upn != null && !upn.isEmpty()) {
						actualLoginName = (String) upn.get(0);
					}            
				}
			}catch(Exception e){
				String errorMessage = e.getMessage();
				if ("ads.error.native.servers_not_operational".equalsIgnoreCase(errorMessage)
						|| "ads.domain_confg.native.failure.given_servers_not_opertional".equalsIgnoreCase(errorMessage)) {
					// Code 00005000 means the domain servers could not be reached; 00003000 means
					// authentication failed.
					throw new Exception("00005000");
				}
			}
			
			result = ADAuthenticator.authenticate(actualLoginName, password, domainName);
		} catch(LoginException e){
			if (e.getMessage().equalsIgnoreCase("ads.domain_confg.native.failure.given_servers_not_opertional")) {
				throw new Exception("00005000");
			}
			throw new Exception("00003000");
		}

		// A false result is reported as an error rather than returned.
		if (result) {
			return true;
		}else{
			throw new Exception("00003000");
		}
	}

	@Override
	public Boolean isSuperAdmin(String loginName, String password, String domainName,
			boolean skipPasswordCheck) throws Exception {
		try {
			// Domain names other than the application's own are normalized first.
			if(!CommonUtil.getApplicationDomainName().equals(domainName)){
				domainName = UserHandler.handleADDomainName(domainName);
			}
			if (isValidUser(loginName, password, domainName,skipPasswordCheck)) {
				Long userId = AuthUtil.getUserId(loginName, domainName);
				return RoleHandler.isSuperAdmin(userId);
			}
		} catch (Exception e) {
			throw e;
		}
		return false;
	}



}
