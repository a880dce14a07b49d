/*
 * Login hooks for the authentication framework. They check that a System-service account is valid
 * and choose which second-factor authenticators apply to a user. They also put an AuthObject for
 * the logged-in login into the session and pass group technician updates to TechnicianUtil.
 * Failures in account lookups surface as LoginException.
 */
package com.calvodex.ads.server.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.authentication.impl.ADSAuthDefaultImpl;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.server.authentication.user.UserHandler;
import com.calvodex.ads.server.impl.ADSSkipTwoFactorConfigImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ADSAuthImpl extends ADSAuthDefaultImpl implements ADSAuthInterface{
	private static Logger logger = Logger.getLogger(ADSAuthImpl.class.getName());
	
	public boolean isValidUser(String loginName, String domainName) throws LoginException {
		try {
			DataObject accountDO = AuthDBUtil.getAccountDO(loginName, "System", domainName);
			return ADSAuthenticatorUtil.isValidAccount(accountDO);
		}
		catch (Exception exp) {
			// Message fallback order: the exception's message, then the cause's localized message,
			// then the generic invalid-login key.
			String errorMessage = exp.getMessage()!=null?exp.getMessage():(exp.getCause()!=null?exp.getCause().getLocalizedMessage():null);
			errorMessage = errorMessage==null?"ads.login.common.error.invalid_login":errorMessage;
			logger.log(Level.SEVERE, "Error Occurred in Authenticating User : "+errorMessage);
			throw new LoginException(errorMessage);
		}
	}

	/**
	 * Returns an empty list for any level other than SECOND_FACTOR_AUTH, when two-factor is off,
	 * when skipping is enabled for the user, or on error. A user's chosen PAMMODULE_ID counts only
	 * if it is an enabled mode and yields at most that one authenticator. Otherwise every authDO
	 * whose id is enabled is returned in authDOs order; e.g. enabled [1,3], choice 2 gives the
	 * authDOs with ids 1 and 3.
	 */
	public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String domainName) {
		List<ADSAuthDO> enabledAuthDOs = new ArrayList<ADSAuthDO>();
		try {
			if (authFactorLevel.equals(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH)) {
				if (ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
					List<Long> tfaConfigList = ADSTwoFactorHandler.getEnabledTFAModes();
					JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
					if (!ADSSkipTwoFactorConfigImpl.isSkipTwoFactorAuthEnabled(loginName, domainName)) {
						Long selectedPAM = null;
						
						if(tfaUserDetails.has("PAMMODULE_ID")) {
							selectedPAM = tfaUserDetails.getLong("PAMMODULE_ID");
							if(!tfaConfigList.contains(selectedPAM)) {
								selectedPAM = null;
							}
						}

						if (selectedPAM != null) {
							for (int i = 0; i < authDOs.size(); i++) {
								ADSAuthDO auth = authDOs.get(i);
								if (auth.getId().equals(selectedPAM)) {
									enabledAuthDOs.add(auth);
									return enabledAuthDOs;
								}
							}
							// The chosen mode has no matching ADSAuthDO, so no authenticator is
							// offered.
							return enabledAuthDOs;
						} else {
							for (int i = 0; i < authDOs.size(); i++) {
								ADSAuthDO auth = authDOs.get(i);
								if (tfaConfigList.contains(auth.getId())) {
									enabledAuthDOs.add(auth);
								}
							}
							return enabledAuthDOs;
						}
					} else {
						enabledAuthDOs = new ArrayList<ADSAuthDO>();
						return enabledAuthDOs;
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getAuthenticatorsList", e);
		}
		return enabledAuthDOs;
	}

	/**
	 * Takes LOGIN_ID from the account's AaaLogin row and stores a new AuthObject under
	 * AUTH_OBJECT, the key the admin handlers read; any failure becomes a LoginException with the
	 * original message.
	 */
	public DataObject createUserPrincipal(HttpServletRequest request,String loginName, String serviceName,
			String domainName) throws LoginException {
		DataObject accountDO = null;
		try {
			accountDO = UserHandler.getAccountDO(loginName, serviceName, domainName);

			Row row = accountDO.getRow("AaaLogin");
			Long loginId = (Long) row.get("LOGIN_ID");

			AuthObject authObject = new AuthObject(loginId);
			request.getSession().setAttribute("AUTH_OBJECT", authObject);
			return accountDO;
		} catch (Exception e) {
			throw new LoginException(e.getMessage());
		}
	}

	public void addOrUpdateGroupTechnicians(String loginName, String domainName, String serviceName, String password) throws LoginException {
		TechnicianUtil.addOrUpdateGroupTechnicians(loginName, domainName, serviceName, password);
	}

}
