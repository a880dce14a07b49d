/*
 * Checks login credentials for the product's own accounts and for other domains' accounts, and
 * decides whether a user holds a super-admin role. isValidUser does the work: it loads the account
 * for the "System" service, rejects missing, blocked or disabled accounts with code strings, then
 * compares the stored salted hash (application domain) or calls authenticateADUser through the
 * native handler (other domains) and records the outcome. The super-admin checks run that
 * validation and then scan the account's authorized roles for any entry of
 * RoleConstants.SUPER_ADMIN_ROLES.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.delegation.role.RoleConstants;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ADSProductAuthenticator {
	protected static Logger out = Logger.getLogger("ADSLogger");
	protected static String service = "System"; //No I18N

    public boolean isUnconfiguredUserLoginAllowed() {
        return true;
    }

    /**
     * Wrong credentials or a blocked account are thrown as the wrapped error, not returned as
     * false; false means the credentials are valid but no super-admin role is assigned.
     */
    public Boolean isProductSuperAdmin(String loginName, String password) throws Exception {
        try {
            if(isValidProductUser(loginName, password)) {
                DataObject accountDO = AuthDBUtil.getAccountDO(loginName, ADSProductAuthenticator.service, CommonUtil.getApplicationDomainName());

                List<String> rolesList = AuthDBUtil.getAuthorizedRoles(accountDO);

                for (String superAdminRole : RoleConstants.SUPER_ADMIN_ROLES) {
                	if (rolesList.contains(superAdminRole)) {
                        return true;
                    }
                }

            }
        } catch (Exception e) {
            throw e;
        }

        return false;
    }

    public Boolean isValidProductUser(String loginName, String password) throws Exception {
        return this.isValidUser(loginName, password, null, false);
    }

    /**
     * Returns true or throws, never false. Checks run in a fixed order, so an account that is both
     * blocked and disabled reports the blocked code, and whatever code is caught at the end is
     * replaced by the string form of ADSErrorHandler's error object for it.
     */
    public Boolean isValidUser(String loginName, String password, String domainName, boolean skipPasswordCheck) throws Exception {
    	try {
    		String applicationDomainName = domainName != null ? domainName : CommonUtil.getApplicationDomainName();
			DataObject accountDO = AuthDBUtil.getAccountDO(loginName, ADSProductAuthenticator.service, applicationDomainName);

			if (accountDO == null) {
				throw new Exception("00001000");
			}
								
			// A missing account or password table is treated the same as an unknown account.
			if (!accountDO.containsTable("AaaAccount")) {
				throw new Exception("00001000");
			}
			
			if (!accountDO.containsTable("AaaPassword")) {
				throw new Exception("00001000");
			}
			
			Row pstatsRow = accountDO.getRow("AaaPasswordStatus");
			// The status row is optional and only the exact value BADLOGIN rejects here; the
			// ADSAuthenticatorUtil check below is a separate block test.
			if (pstatsRow != null) {
				// User Blocked
				if (pstatsRow.get("STATUS").equals("BADLOGIN")) {
					throw new Exception("00002000");
				}
			}

			if (ADSAuthenticatorUtil.isUserBlocked(loginName, applicationDomainName)) {
				// User Blocked
				throw new Exception("00002000");
			}
			
			// isUserDisabled signals problems only by throwing, and only these three messages are
			// turned into codes.
			try {
				ADSAuthenticatorUtil.isUserDisabled(accountDO);
			} catch(Exception e) {
				if (e.getMessage().equals("ads.login.authentication_error_user_is_disabled")) {
					// User Disabled
					throw new Exception("00006000");
				} else if (e.getMessage().equals("ads.login.authentication_error_user_acc_is_deactivated")) {
					//user deactivated
					throw new Exception("00007000");
				} else if (e.getMessage().equals("ads.login.authentication_error_user_acc_is_locked")) {
					throw new Exception("00008000");
				}
			}
			
			if (!skipPasswordCheck) {
				// Only the application domain is checked against the stored hash, using that row's
				// salt and algorithm; any other domain goes to authenticateADUser.
				if (applicationDomainName.equals(CommonUtil.getApplicationDomainName())) {
					Row passwordRow = accountDO.getFirstRow("AaaPassword");
					String passwordFromDb = (String) passwordRow.get("PASSWORD");
					String salt = (String) passwordRow.get("SALT");
					String algorithm = (String) passwordRow.get("ALGORITHM");		   	  	
					String encPassword =  AuthUtil.getEncryptedPassword(password, salt, algorithm);

					if (!passwordFromDb.equals(encPassword)) {
						ADSAuthenticatorUtil.updateLoginStatusWithoutCaptcha(loginName, applicationDomainName, "failed");
						throw new Exception("00003000");
					}
				} else {
					try {
						this.authenticateADUser(loginName, password, applicationDomainName);
					} catch(Exception adEx) {
						// Only a rejected password counts as a failed attempt; the
						// server-unreachable code is rethrown without recording one.
						if ("00003000".equals(adEx.getMessage())) {
							ADSAuthenticatorUtil.updateLoginStatusWithoutCaptcha(loginName, applicationDomainName, "failed");
						}
						throw adEx;
					}
				}

				// Reached only after a passed check, so skipping the password check records
				// nothing.
				ADSAuthenticatorUtil.updateLoginStatusWithoutCaptcha(loginName, applicationDomainName, "success");
			}

			return true;
        } catch(Exception e) {
        	throw new Exception(ADSErrorHandler.getErrorObject(e.getMessage()).toString());
        }
    }

	/**
	 * Reads the domain from the credential AuthUtil reports; with none the domain stays empty and
	 * the answer is false, as it is for any domain other than the application one. Exceptions are
	 * printed and also give false.
	 */
	public Boolean isProductSuperAdmin(HttpServletRequest request) throws Exception {

        try {
            String domainName = "";

            if(AuthUtil.getUserCredential() != null) {
                Credential userCredential = AuthUtil.getUserCredential();

                domainName = userCredential.getDomainName();
            }

            String loginName = request.getUserPrincipal().getName();

            if(domainName.equalsIgnoreCase(CommonUtil.getApplicationDomainName())) {
                DataObject accountDO = AuthDBUtil.getAccountDO(loginName, "System", CommonUtil.getApplicationDomainName());

                List<String> rolesList = AuthDBUtil.getAuthorizedRoles(accountDO);

                for (String superAdminRole : RoleConstants.SUPER_ADMIN_ROLES) {
                	if (rolesList.contains(superAdminRole)) {
                        return true;
                    }
                }

            }
        } catch(Exception exception) {
        	exception.printStackTrace();
        }

        return false;
    }

    public JSONObject isValidToLogin(String loginName, String domainName, String serviceName, String password) throws Exception {
    	return ADSAuthenticatorUtil.isValidADAccount(loginName, domainName, serviceName, password);
    }

    /**
     * Returns true or throws. The status is the native call's Status property or, on
     * ADSADException, its message; "success" in any case passes, the servers-not-operational
     * message becomes "00005000", and anything else, null included, becomes "00003000".
     */
    public boolean authenticateADUser(String loginName, String password, String domainName) throws Exception {
		String status = null;
		try {
			Properties statusProp = ADSNativeHandler.DomainUserADAuth(null, domainName, loginName, password, null);
			status = statusProp.getProperty("Status");//NO I18N
		} catch (ADSADException dbe) {
			status = dbe.getExceptionMsg();
		}
		
		// To check whether the credential is successfully authenticated...
		if ("success".equalsIgnoreCase(status)) {//NO I18N
			return true;
		} else if(status != null && status.equalsIgnoreCase("ads.domain_confg.native.failure.given_servers_not_opertional")) {
			throw new Exception("00005000");
		}
		
		throw new Exception("00003000");
	}

	public Boolean isSuperAdmin(String loginName, String password, String domainName, boolean skipPasswordCheck) throws Exception {
        try {
			// The mapped domain name is used for both the validation and the role lookup.
			domainName = ADSAuthenticatorUtil.getAAAMappingDomainName(domainName);
			if(this.isValidUser(loginName, password, domainName, skipPasswordCheck)) {
                DataObject accountDO = AuthDBUtil.getAccountDO(loginName, ADSProductAuthenticator.service, domainName);

                List<String> rolesList = AuthDBUtil.getAuthorizedRoles(accountDO);

                for (String superAdminRole : RoleConstants.SUPER_ADMIN_ROLES) {
                	if (rolesList.contains(superAdminRole)) {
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
