/*
 * Verifies Microsoft 365 logins in two ways. The password check confirms internet access, packs
 * the credentials into a JSON object for Office365Handler.authenticate, and turns any failure text
 * into a resource-bundle key carried by a LoginException. The REST check exchanges the
 * authorization code from the request for the user's data and requires its principal name to match
 * the session's USERNAME. Neither method keeps state between calls, and both report failure by
 * throwing LoginException rather than returning false.
 */
package com.calvodex.o365.server.authentication;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.client.admin.AADConfigurationHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.NativeException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class Office365Authenticator extends Authenticator {
	
	/**
	 * Returns true only when Office365Handler.authenticate succeeds; otherwise it throws a
	 * LoginException whose message is the most specific key found, or the unexpected-error key set
	 * below.
	 */
	public static boolean authenticate(String loginName, String password, String domainName, String serviceName) throws LoginException {
		logger.log(Level.FINE, "Office365Authenticator invoked with loginName {0}, domainName {1}", new Object[]{loginName, domainName});
		
		boolean result = false;
		// Default key, kept when an exception is not recognized or when authenticate returns false
		// without throwing.
		String message = "o365.login.authentication_error_unexpected_error";
		try {
			if(password != null) {
				// Turns the characters back into ISO-8859-1 bytes and decodes those bytes as
				// UTF-8, so a non-ASCII password whose UTF-8 bytes were read as separate Latin-1
				// characters becomes the intended characters again.
				password = new String(password.getBytes("8859_1"), "UTF8"); //Handling utf-8 characters
			}
			JSONObject internetStatus = Office365Handler.getInternetStatus();
			// A missing or non-boolean flag throws here and ends in the outer catch with the
			// default key.
			boolean hasInternet = (boolean) internetStatus.get("HAS_INTERNET_CONNECTION");
			if (!hasInternet) {
				message = "o365.login.authentication_error_check_internet";
				// Thrown inside the try, so the outer catch catches it, logs the failure and
				// rethrows a new LoginException with the same key.
				throw new LoginException(message);
			}
			JSONObject userDetails = new JSONObject();
			userDetails.put("USER_NAME", loginName);
			userDetails.put("PASSWORD", password);
			userDetails.put("HOST_NAME", domainName);
			userDetails.put("AZURE_ENVIRONMENT", Office365Handler.getAzureEnvironment(domainName));
			
			try {
				result = Office365Handler.authenticate(userDetails);
			}
			catch(MSRestAPIException me) {
				// Substring checks run in order and the first match wins; an error containing none
				// of these codes keeps the default key.
				String errorMsg = me.getErrorMessage();
				if(errorMsg.contains("aadsts53003")) {
					// Blocked by conditional access
					message = "o365.login.authentication_error_blocked_by_conditional_access";
				}
				else if(errorMsg.contains("interaction_required") || errorMsg.contains("aadsts50076")) {
					// MFA is enabled
					message = "o365.login.authentication_error_multi_factor_auth";
				}
				else if(errorMsg.contains("aadsts50126")) {
					// Invalid user name or password
					message = "o365.admin.office_365_stgs.exception.invalid_username_password";
				}
				else if(errorMsg.contains("aadsts50055")) {
					// Password is expired
					message = "o365.admin.office_365_stgs.exception.password_expired";
				}
				else if(errorMsg.contains("aadsts50057")) {
					// User account is disabled
					message = "o365.admin.office_365_stgs.exception.account_blocked";
				}
				else if(errorMsg.contains("aadsts50054")) {
					// Old password used
					message = "o365.admin.office_365_stgs.exception.old_password";
				}	
				else if(errorMsg.contains("aadsts70002")) {
					// Credentials could not be authenticated
					message = "o365.admin.office_365_stgs.exception.error_credentials";
				}
				else if(errorMsg.contains("aadsts50034")) {
					// User not found
					message = "o365.admin.office_365_stgs.exception.user_not_found";
				}					
			}
			catch(NativeException ne){		
				JSONObject errorMsg = ne.getErrorMessage();
					
				// The raw error text is matched case-insensitively; unlike the REST branch,
				// anything unmatched maps to the invalid-account key.
				String error = errorMsg.optString("UNMODIFIED_ERROR_MSG", null);
				
				// Order matters: text containing both "bad" and "blocked" yields the
				// invalid-credentials key, because this test runs first.
				if (error.toLowerCase().contains("incorrect") || error.toLowerCase().contains("bad")) {
					message = "o365.login.authentication_error_invalid_username_password";
				} else if (error.toLowerCase().contains("unable to authenticate")) {
					message = "o365.login.authentication_error_check_username_format";
				} else if (error.toLowerCase().contains("blocked")) {
					message = "o365.login.authentication_error_account_blocked";
				} else if (error.toLowerCase().contains("password must be changed")) {
					message = "o365.login.authentication_error_change_password";
				} else if (error.toLowerCase().contains("credentials could not be authenticated")) {
					message = "o365.login.authentication_error_multi_factor_auth";
				} else if (error.toLowerCase().contains("access denied")) {
					message = "o365.login.authentication_error_access_denied";
				} else {
					message = "o365.login.authentication_error_invalid_account";
				}						
			}
			// Also reached after a caught MSRestAPIException or NativeException, since result then
			// stays false and the chosen key is thrown.
			if (!result) {
				throw new LoginException(message);
			}
			return result;
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Office365 authentication is failed for loginName {0}, domainName {1}", new Object[]{loginName, domainName});
			throw new LoginException(message);
		}
	}
	
	/**
	 * Completes the authorization-code sign-in: returns true when the code's user matches the
	 * session's USERNAME, otherwise throws LoginException.
	 */
	public static boolean authenticateByRestAPI(HttpServletRequest request) throws LoginException {
		boolean result = false;
		try {
			Map<String, String> params = new HashMap<>();
			for (String key : request.getParameterMap().keySet()) {
				params.put(key, request.getParameterMap().get(key)[0]);
			}
			String userName = (String) request.getSession().getAttribute("USERNAME");
			// Redirect URI sent with the code in the token exchange; under OAuth 2.0 it has to
			// match the one used when the code was issued.
			String currentUri = AADConfigurationHandler.checkAndGetReverseProxyURL(request) + "/webclient/VerifyUser"; //No I18N
			if (request.getParameter("code") != null) {
				JSONObject restDetails = MSRestAPIHandler.getRestApiDetailsByUser(userName);
				// A VERSION other than 1 (a missing value counts as 1) on a plain-http,
				// non-localhost request switches to the preferred reply URL for that version.
				if (restDetails.optInt("VERSION", 1) != 1 && !"localhost".equalsIgnoreCase(request.getServerName()) && "http".equalsIgnoreCase(request.getScheme())) {
					currentUri = AADConfigurationHandler.getPreferredReplyURL(request, restDetails.getInt("VERSION")); //No I18N
				}
				JSONObject user = MSRestAPIAuthentication.getLoginUserData(request.getParameter("code"), currentUri, restDetails);
				if (!user.optString("userPrincipalName", null).equalsIgnoreCase(userName)) {
					throw new LoginException("o365.login.authentication_validation_error");
				}
			} else {
				// Without a code parameter there is no sign-in to verify.
				throw new LoginException("o365.login.authentication_validation_error");
			}
		} catch (MSRestAPIException msRestAPIException) {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			// The custom message plus "_only_text" forms the lookup key.
			String errorKey = msRestAPIException.getCustomMessage() + "_only_text"; //No I18N
			String customMessage = rb.getString(errorKey);
			// The resource bundle returns the key itself when no text is found for it
			if (customMessage.equalsIgnoreCase(errorKey)) {
				throw new LoginException("o365.login.microsoft_365_connection_error");
			}
			// Contact admin text is appended to the error text
			throw new LoginException(rb.getString(customMessage) + rb.getString("o365.login.contact_admin")); //No I18N
		} 
		catch(Exception e) {
			// Any other exception, including the LoginExceptions thrown above in the try, is
			// logged and replaced by the generic validation key; the LoginExceptions thrown from
			// the MSRestAPIException handler are not caught here.
			logger.log(Level.INFO,e.getMessage(),e);
			throw new LoginException("o365.login.authentication_validation_error");
		}
		
		result = true;
		return result;
	}
}
