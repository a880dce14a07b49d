/*
 * Product-level authentication checks built on ADSProductAuthenticator. Two admin tests each
 * validate the credentials first and then look through the user's role ids for the admin or
 * limited-admin role. A separate wrapper around AD authentication turns every failure into an
 * exception with a coded message.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.common.util.CommonUtil;

import javax.security.auth.login.LoginException;

public class ADMPProductAuthenticator extends ADSProductAuthenticator {
	public Boolean isProductSuperAdmin(String loginName, String password) throws Exception {
		try {
			// Invalid credentials give false rather than an exception; local product accounts are
			// looked up under the application domain name.
			if (isValidProductUser(loginName, password)) {
				DataObject accountDO = AuthDBUtil.getAccountDO(loginName, service, CommonUtil.getApplicationDomainName());
				Long loginId = (Long) accountDO.getFirstRow("AaaLogin").get("LOGIN_ID");
				Long[] roles = HelpdeskUtil.getRoleIdsForUser(loginId);
				// Returns true on the first admin or limited-admin role; an empty role array falls
				// through to false.
				for (Long role : roles) {
					if (role.equals(DelegationUtil.ADMIN_ROLE_ID) || role.compareTo(DelegationUtil.ADMIN_LIMITED_ROLE_ID) == 0) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return false;
	}
	/**
	 * Never returns false. A LoginException maps to "00005000", any other exception maps to
	 * "00003000", and a false result also throws "00003000".
	 */
	public boolean authenticateADUser(String loginName,String password,String domainName) throws Exception {
		boolean result = false;
		try {
			result = ADHandler.authenticateUser(domainName, loginName, password);
		} catch (LoginException e) {
			// Exception message is encoded
			throw new Exception("00005000");
		} catch (Exception e) {
			// Exception message is encoded
			throw new Exception("00003000");
		}
		if(result) {
			return true;
		}else {
			// Exception message is encoded
			throw new Exception("00003000");
		}
	}
	public Boolean isSuperAdmin(String loginName, String password, String domainName, boolean skipPasswordCheck) throws Exception {
		try {
			// A domain other than the application domain is replaced by its flat name; if no flat
			// name is stored, the given name is kept.
			if (!CommonUtil.getApplicationDomainName().equals(domainName)) {
				domainName = DomainHandler.getDomainDetails(domainName).optString("DOMAIN_FLAT_NAME", domainName);
			}
			// skipPasswordCheck is passed through, so the caller decides whether the password is
			// checked.
			if (isValidUser(loginName, password, domainName,skipPasswordCheck)) {
				DataObject accountDO = AuthDBUtil.getAccountDO(loginName, service, domainName);
				Long loginId = (Long) accountDO.getFirstRow("AaaLogin").get("LOGIN_ID");
				Long[] roles = HelpdeskUtil.getRoleIdsForUser(loginId);
				for (Long role : roles) {
					if (role.equals(DelegationUtil.ADMIN_ROLE_ID) || role.compareTo(DelegationUtil.ADMIN_LIMITED_ROLE_ID) == 0) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return false;
	}
}
