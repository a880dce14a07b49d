/*
 * Customizes the framework's default authentication in three ways: it accepts every login name as
 * a valid user, picks the second-factor authenticators that apply to a user, and puts an auth
 * object for the user's login id into the HTTP session. Authenticator choice follows an order: a
 * configured skip list first, then the user's own enabled module, then all enabled modes.
 */
package com.calvodex.o365.server.authentication;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.authentication.impl.ADSAuthDefaultImpl;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.UserHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSAuthImpl extends ADSAuthDefaultImpl {

	private static Logger logger = Logger.getLogger(ADSAuthImpl.class.getName());

	
	@Override
	public boolean isValidUser(String loginName, String domainName) throws LoginException {
		// Returns true whatever the login name and domain.
		return true;
	}

	@Override
	public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String domainName){
		List<ADSAuthDO> enabledAuthDOs = new ArrayList<ADSAuthDO>();
		try {
			// Filtering happens only at the second-factor level with two-factor enabled. In every
			// other case the empty list is returned.
			if (authFactorLevel.equals(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH) && ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
				
				Boolean skipTwoFactor = false;
				Boolean skipTfa = Boolean.parseBoolean(CommonUtil.getProductParamValue("IS_SKIP_TFA_ENABLED"));
				
				
				// The skip list is a JSON array of objects with ID and NAME. ID is compared with
				// equals against the user id as a string, so an entry matches only when its ID is
				// stored as a string. A match returns null rather than an empty list.
				if(skipTfa) {
					String userID = Long.toString(CommonUtil.getUserId(loginName, domainName));
					JSONArray skippedIDs = new JSONArray(CommonUtil.getProductParamValue("SKIP_TFA_TECHNICIANS_IDS"));
	                 
					for(int i=0; i<skippedIDs.length(); i++) {
						JSONObject skipTechID = skippedIDs.getJSONObject(i);
						if(skipTechID.get("ID").equals(userID)){
							skipTwoFactor = true;
							logger.log(Level.INFO, "Skipped TFA for the user : {0}", skipTechID.get("NAME"));
							break;
						}
					}
					
					if(skipTwoFactor)
						return null;
				}
				
				List<Long> tfaConfigList = ADSTwoFactorHandler.getEnabledTFAModes();
				JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
				Long selectedPAM = null;
				// The user's chosen module counts only while it is still among the enabled modes;
				// otherwise the code falls through to the general filter.
				if (tfaUserDetails.has("PAMMODULE_ID")) {
					selectedPAM = tfaUserDetails.getLong("PAMMODULE_ID");
					if (!tfaConfigList.contains(selectedPAM)) {
						selectedPAM = null;
					}
				}
				
				// With a chosen module the result holds at most that one authenticator, and it is
				// empty if no entry in authDOs has its id.
				if(selectedPAM != null) {
					for(int i=0; i<authDOs.size(); i++) {
						ADSAuthDO auth = authDOs.get(i);
						if (auth.getId().equals(selectedPAM)) {
							enabledAuthDOs.add(auth);
							break;
						}
					}
					return enabledAuthDOs;
				}
				// Keeps every authenticator whose id is an enabled mode, in the order of authDOs.
				for(int i=0; i<authDOs.size(); i++) {
					ADSAuthDO auth = authDOs.get(i);
					if (tfaConfigList.contains(auth.getId())) {
						enabledAuthDOs.add(auth);
					}
				}
				
			}
			return enabledAuthDOs;
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception in getAuthenticatorsList", e);
		}
		return enabledAuthDOs;
	}
	
	@Override
	public DataObject createUserPrincipal(HttpServletRequest request, String loginName, String serviceName, String domainName) throws LoginException {
		DataObject accountDO = null;
		try {
			accountDO = UserHandler.getAccountDO(loginName, serviceName, domainName);
			// An empty account record becomes a LoginException that carries this message.
			if (accountDO.isEmpty()) {
				throw new Exception("No user configured for : "+loginName + " - " + domainName);
			}
			Row loginRow = accountDO.getRow("AaaLogin");
			Long loginId = (Long) loginRow.get("LOGIN_ID");
			AuthObject authObject = new AuthObject(loginId);
			// getSession() creates a session if none exists, so the auth object is always stored.
			request.getSession().setAttribute("AUTH_OBJECT", authObject); //No I18N
		} catch (Exception e) {
			throw new LoginException(e.getMessage());
		}
		return accountDO;
	}
	
}
